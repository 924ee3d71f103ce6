package com.example.stopsnoring

import android.app.Activity
import android.widget.CheckBox
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.ResetPasswordResult
import com.example.stopsnoring.data.SmsResult
import com.example.stopsnoring.data.User
import com.example.stopsnoring.data.UserRepository
import com.example.stopsnoring.ui.LoginActivity
import com.example.stopsnoring.ui.RegisterActivity
import com.example.stopsnoring.ui.ResetPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = Backend.use()

    private inline fun <reified T : Activity> open() = Robolectric.buildActivity(T::class.java).setup().get()

    private fun Activity.landsOnMain() {
        waitFor("main screen") { isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    private fun Activity.staysWith(message: String) {
        waitForToast(message)
        assertFalse(isFinishing)
        assertNull(shadowOf(this).nextStartedActivity)
    }

    private fun Activity.smsCode(phone: String): String {
        type(R.id.phoneEditText, phone)
        click(R.id.sendCodeButton)
        waitForToast("验证码已发送")
        return server.codeSentTo(phone)!!
    }

    private fun submitRegistration(phone: String, password: String): RegisterActivity {
        val register = open<RegisterActivity>()
        register.type(R.id.phoneEditText, phone)
        register.type(R.id.nicknameEditText, "小明")
        register.type(R.id.passwordEditText, password)
        register.click(R.id.registerButton)
        return register
    }

    private fun register(phone: String, password: String) = submitRegistration(phone, password).landsOnMain()

    private fun login(phone: String, password: String, agreed: Boolean = true): LoginActivity {
        val login = open<LoginActivity>()
        login.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = agreed
        login.type(R.id.phoneEditText, phone)
        login.type(R.id.passwordEditText, password)
        login.click(R.id.loginByPasswordButton)
        return login
    }

    @Test
    fun registerWithPasswordThenLogInWithIt() {
        register("13800000011", "secret1")
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        val userId = prefs.getString("userId", "")!!
        prefs.edit().clear().apply()

        login("13800000011", "secret1").landsOnMain()
        assertEquals(userId, prefs.getString("userId", ""))
        assertEquals("13800000011", prefs.getString("phone", ""))
    }

    @Test
    fun registerWithAnSmsCodeThenLogInWithAnother() {
        val register = open<RegisterActivity>()
        val code = register.smsCode("13800000012")
        register.type(R.id.nicknameEditText, "小红")
        register.type(R.id.codeEditText, code)
        register.click(R.id.registerBySmsButton)
        register.landsOnMain()
        val userId = prefs.getString("userId", "")!!
        assertEquals(userId, UserRepository(appContext).getUserByPhone("13800000012")!!.id)
        prefs.edit().clear().apply()

        val login = open<LoginActivity>()
        login.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = true
        login.type(R.id.codeEditText, login.smsCode("13800000012"))
        login.click(R.id.loginBySmsButton)
        login.landsOnMain()
        assertEquals(userId, prefs.getString("userId", ""))
    }

    @Test
    fun resetPasswordFromTheLoginScreenThenLogInWithTheNewOne() {
        register("13800000013", "oldpass")
        val login = open<LoginActivity>()
        login.click(R.id.forgotPasswordButton)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, intent.component!!.className)

        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, intent).setup().get()
        val code = reset.smsCode("13800000013")
        reset.click(R.id.resetButton)
        reset.staysWith("请填写所有字段")
        reset.type(R.id.codeEditText, code)
        reset.type(R.id.newPasswordEditText, "12345")
        reset.click(R.id.resetButton)
        reset.staysWith("密码至少6位")
        reset.type(R.id.newPasswordEditText, "newpass")
        reset.click(R.id.resetButton)
        waitForToast("密码修改成功")
        assertTrue(reset.isFinishing)

        prefs.edit().clear().apply()
        login("13800000013", "newpass").landsOnMain()
    }

    @Test
    fun offlineLoginUsesTheStoredPassword() {
        UserRepository(appContext).createUser(User("local-1", "13800000014", "offline1", "本地"))
        Backend.down()
        login("13800000014", "wrong12").staysWith("登录失败")
        val login = login("13800000014", "offline1")
        waitForToast("离线登录成功")
        login.landsOnMain()
        assertEquals("local-1", prefs.getString("userId", ""))
    }

    @Test
    fun feedbackIsSubmittedFromAbout() {
        val about = open<AboutActivity>()
        about.click(R.id.submitButton)
        about.staysWith("请选择反馈类型")
        about.type(R.id.feedbackType, "建议")
        about.type(R.id.feedbackPhone, "13800000015")
        about.type(R.id.feedbackContent, "希望增加夜间模式")
        about.click(R.id.submitButton)
        waitForToast("反馈提交成功")
        assertEquals("", about.text(R.id.feedbackContent))
        assertTrue(server.feedback.any { it.getString("content") == "希望增加夜间模式" && it.getString("type") == "建议" })
    }

    @Test
    fun mistakesTheScreensCheckShowTheirMessageAndGoNowhere() {
        login("13800000016", "secret1", agreed = false).staysWith("请先阅读并同意")
        val login = open<LoginActivity>()
        login.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = true
        login.click(R.id.loginByPasswordButton)
        login.staysWith("请输入手机号和密码")
        login.type(R.id.phoneEditText, "12345")
        login.type(R.id.passwordEditText, "secret1")
        login.click(R.id.loginByPasswordButton)
        login.staysWith("请输入有效的手机号")
        login.type(R.id.phoneEditText, "13800000016")
        login.type(R.id.codeEditText, "000000")
        login.click(R.id.loginBySmsButton)
        login.staysWith("登录失败: 验证码错误或已过期")

        val register = submitRegistration("13800000016", "12345")
        register.staysWith("密码至少6位")
        register.type(R.id.codeEditText, "999999")
        register.click(R.id.registerBySmsButton)
        register.staysWith("注册失败: 验证码错误或已过期")

        register("13800000017", "secret1")
        submitRegistration("13800000017", "secret1").staysWith("该手机号已注册")
    }

    @Test
    fun apiServiceTellsServerErrorsAndAnUnreachableServerApart() {
        val api = ApiService()
        val user = User("api-1", "13800000018", "secret1", "甲")
        assertEquals(true, call<Boolean> { api.registerUser(user, it) }.first)
        // A 400 body's error text is passed through.
        assertEquals("该手机号已注册", call<Boolean> { api.registerUser(user, it) }.second)
        assertEquals("验证码错误或已过期", call<User?> { api.registerBySms("api-2", "13800000019", "123456", "乙", it) }.second)
        assertEquals(true, call<SmsResult> { api.sendSmsCode("13800000019", it) }.first!!.success)
        val code = server.codeSentTo("13800000019")!!
        assertEquals("用户不存在", call<User?> { api.loginBySms("13800000019", code, it) }.second)
        // Any refused password login reads the same.
        assertEquals("手机号或密码错误", call<User?> { api.loginUser("13800000018", "nope", it) }.second)
        // A refused reset arrives as a result, not as an error.
        val reset = call<ResetPasswordResult> { api.resetPasswordBySms("13800000018", "000000", "another1", it) }.first!!
        assertFalse(reset.success)
        assertEquals("验证码错误或已过期", reset.message)

        Backend.down()
        val (result, error) = call<User?> { ApiService().loginUser("13800000018", "secret1", it) }
        assertNull(result)
        assertTrue(error!!.isNotBlank() && error != "手机号或密码错误")
    }
}
