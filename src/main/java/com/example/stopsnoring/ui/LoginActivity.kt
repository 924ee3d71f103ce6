/*
 * Drives the login screen, which offers phone-and-password login and SMS-code login, plus buttons
 * that open registration and password reset. A password login that gets a user from the server
 * goes through handleLoginSuccess. That method adds the user to UserRepository if no record exists
 * for the phone, stores userId and phone in the "StopSnoring" preferences, hands VIP state to
 * VipManager and opens MainActivity. When the server call errors, password login tries
 * UserRepository.login and finishes through handleLocalLogin, which skips the sync step. Sending a
 * code starts a 60-second countdown on the send button, and startCountdown, stopCountdown and
 * onDestroy share the countdown state.
 */
package com.example.stopsnoring.ui

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.MainActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.VipManager
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.SmsResult
import com.example.stopsnoring.data.User
import com.example.stopsnoring.data.UserRepository

class LoginActivity : AppCompatActivity() {
    
    /**
     * Kept as a property because checkPrivacyAgreed reads it after onCreate has returned.
     */
    private lateinit var privacyCheckBox: CheckBox
    /**
     * Kept as a property because the countdown methods post to it and relabel it outside onCreate.
     */
    private lateinit var sendCodeButton: Button
    private lateinit var apiService: ApiService
    
    // 倒计时相关
    private var countdownSeconds = 0
    /**
     * Null until the first code is sent; it is held so stopCountdown can remove a pending tick.
     */
    private var countdownRunnable: Runnable? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        apiService = ApiService()
        
        val phoneEditText = findViewById<EditText>(R.id.phoneEditText)
        val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        val codeEditText = findViewById<EditText>(R.id.codeEditText)
        val loginByPasswordButton = findViewById<Button>(R.id.loginByPasswordButton)
        val loginBySmsButton = findViewById<Button>(R.id.loginBySmsButton)
        sendCodeButton = findViewById<Button>(R.id.sendCodeButton)
        val registerButton = findViewById<Button>(R.id.registerButton)
        privacyCheckBox = findViewById<CheckBox>(R.id.privacyCheckBox)
        
        // 设置隐私协议提示文本
        val privacyText = findViewById<TextView>(R.id.privacyText)
        privacyText.text = Html.fromHtml("登录即代表同意 <b><font color='#FF5722'>《用户协议》</font></b> 和 <b><font color='#FF5722'>《隐私政策》</font></b>", Html.FROM_HTML_MODE_COMPACT)
        privacyText.movementMethod = LinkMovementMethod.getInstance()
        
        // 密码登录
        loginByPasswordButton.setOnClickListener {
            // Only the two login paths are gated on the privacy box; sending a code is not.
            if (checkPrivacyAgreed()) {
                val phone = phoneEditText.text.toString().trim()
                val password = passwordEditText.text.toString()
                
                if (phone.isEmpty() || password.isEmpty()) {
                    Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                
                // Accepts exactly 11 digits starting with 1 and then 3–9. For example,
                // "13812345678" passes, while "12345678901" fails on its second digit.
                if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                    Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                
                // 调用服务器登录API
                Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
                // A null user in onSuccess means the server rejected the credentials. A non-null
                // user goes to handleLoginSuccess, which switches to the UI thread itself.
                apiService.loginUser(phone, password, object : ApiService.ApiCallback<User?> {
                    override fun onSuccess(user: User?) {
                        if (user != null) {
                            handleLoginSuccess(user)
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, "手机号或密码错误", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    
                    // Any server error falls back to the locally stored account with the same
                    // phone and password. The server's error text is shown only when the local
                    // login also fails.
                    override fun onError(error: String) {
                        // 服务器请求失败时，尝试本地登录
                        val userDb = UserRepository(this@LoginActivity)
                        // This lookup runs on whatever thread delivers the callback; only the
                        // toast and navigation are moved to the UI thread.
                        val localUser = userDb.login(phone, password)
                        if (localUser != null) {
                            // 本地登录成功
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, "离线登录成功", Toast.LENGTH_SHORT).show()
                                handleLocalLogin(localUser)
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, "登录失败: $error", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
            }
        }
        
        // 发送验证码
        sendCodeButton.setOnClickListener {
            val phone = phoneEditText.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 立即开始倒计时
            startCountdown()
            
            // The countdown starts before the request so the button is disabled at once. Only
            // onError calls stopCountdown, so after a successful send the countdown runs to its
            // end.
            apiService.sendSmsCode(phone, object : ApiService.ApiCallback<SmsResult> {
                override fun onSuccess(result: SmsResult) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, result.message, Toast.LENGTH_SHORT).show()
                    }
                }
                
                override fun onError(error: String) {
                    runOnUiThread {
                        // 发送失败，停止倒计时
                        stopCountdown()
                        Toast.makeText(this@LoginActivity, "发送失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        
        // 验证码登录
        loginBySmsButton.setOnClickListener {
            if (checkPrivacyAgreed()) {
                val phone = phoneEditText.text.toString().trim()
                val code = codeEditText.text.toString().trim()
                
                // Unlike the password path, no phone-format check runs here before the request.
                if (phone.isEmpty() || code.isEmpty()) {
                    Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                
                // 调用服务器登录API
                Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
                // This path has no local fallback, so onError only shows the error text.
                apiService.loginBySms(phone, code, object : ApiService.ApiCallback<User?> {
                    override fun onSuccess(user: User?) {
                        if (user != null) {
                            handleLoginSuccess(user)
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, "登录失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    
                    override fun onError(error: String) {
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "登录失败: $error", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
        
        // 注册按钮 - 跳转到注册页面
        registerButton.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        findViewById<Button>(R.id.forgotPasswordButton).setOnClickListener {
            startActivity(Intent(this, ResetPasswordActivity::class.java))
        }
    }
    
    /**
     * Shows a long toast and returns false when the box is unchecked; callers skip the login
     * entirely in that case.
     */
    private fun checkPrivacyAgreed(): Boolean {
        if (!privacyCheckBox.isChecked) {
            Toast.makeText(this, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
    
    /**
     * The repository work runs on the calling thread, before the UI block. A record is created
     * only when none exists for the phone, so an existing local record is left as it is.
     */
    fun handleLoginSuccess(user: User) {
        // 同步到本地数据库
        val userDb = UserRepository(this)
        val localUser = userDb.getUserByPhone(user.phone)
        if (localUser == null) {
            // 创建本地记录
            userDb.createUser(user)
        }
        
        runOnUiThread {
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
            
            // 保存登录状态和VIP状态
            val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
            // apply() writes in the background; the keys match those written in handleLocalLogin.
            prefs.edit()
                .putString("userId", user.id)
                .putString("phone", user.phone)
                .apply()
            
            // 使用 VipManager 保存 VIP 状态
            val isVipValid = user.isVip && user.vipExpireDate > System.currentTimeMillis()
            // VIP counts as valid only if the flag is set and the expiry, compared against
            // currentTimeMillis, is still in the future. For example, isVip true with an expiry
            // one hour ago saves false together with that expiry. initialize is called with the
            // user id before saveVipStatus.
            VipManager.initialize(this, user.id)
            VipManager.saveVipStatus(isVipValid, user.vipExpireDate)
            
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the login screen, so Back from MainActivity does not return here.
            finish()
        }
    }
    
    /**
     * Called from inside runOnUiThread in the offline path. No repository sync runs here because
     * the user was just read from it.
     */
    fun handleLocalLogin(user: User) {
        // 保存登录状态和VIP状态
        val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
        prefs.edit()
            .putString("userId", user.id)
            .putString("phone", user.phone)
            .apply()
        
        // 使用 VipManager 保存 VIP 状态
        val isVipValid = user.isVip && user.vipExpireDate > System.currentTimeMillis()
        VipManager.initialize(this, user.id)
        VipManager.saveVipStatus(isVipValid, user.vipExpireDate)
        
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
    
    /**
     * countdownSeconds is set to 60 and the label shows it at once. post runs the first tick
     * without delay, which decrements to 59, so the label steps through 59…1 about a second apart.
     * When the count reaches 0, stopCountdown restores the button.
     */
    private fun startCountdown() {
        countdownSeconds = 60
        updateCountdownButton()
        
        countdownRunnable = object : Runnable {
            override fun run() {
                countdownSeconds--
                if (countdownSeconds > 0) {
                    updateCountdownButton()
                    sendCodeButton.postDelayed(this, 1000)
                } else {
                    // 倒计时结束，恢复按钮
                    stopCountdown()
                }
            }
        }
        sendCodeButton.post(countdownRunnable!!)
    }
    
    /**
     * Removes any pending tick and resets the label, enabled state and alpha. If no countdown was
     * ever started, the let block is skipped and only the button is reset.
     */
    fun stopCountdown() {
        countdownRunnable?.let { sendCodeButton.removeCallbacks(it) }
        countdownSeconds = 0
        sendCodeButton.text = "获取验证码"
        sendCodeButton.isEnabled = true
        sendCodeButton.alpha = 1.0f
    }
    
    /**
     * Disabling the button blocks repeat sends while the countdown is running.
     */
    private fun updateCountdownButton() {
        sendCodeButton.text = "${countdownSeconds}秒后重试"
        sendCodeButton.isEnabled = false
        // 设置半透明显示禁用状态
        sendCodeButton.alpha = 0.6f
    }
    
    /**
     * Stopping here removes any tick still queued on the button after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理倒计时
        stopCountdown()
    }
}
