/*
 * Registers a new account from a phone number and nickname, either with a password or with an SMS
 * code, then stores the user locally, saves the id in the "StopSnoring" shared preferences and
 * opens MainActivity. onCreate wires four buttons. The password path validates input, rejects
 * phones already in UserRepository, builds a User with a random UUID and sends it through
 * ApiService. The SMS path first asks ApiService for a code, driving a 60-second countdown on
 * sendCodeButton through countdownSeconds and countdownRunnable, then saves the User that
 * registerBySms returns. UI work inside the API callbacks is wrapped in runOnUiThread.
 */
package com.example.stopsnoring.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.MainActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.SmsResult
import com.example.stopsnoring.data.User
import com.example.stopsnoring.data.UserRepository

/**
 * 注册页面 Activity
 * 支持通过手机号和密码注册，支持短信验证码注册
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any click listener is set, so every handler can use it.
     */
    private lateinit var apiService: ApiService
    private lateinit var sendCodeButton: Button
    /**
     * Holds the tick currently queued on sendCodeButton so stopCountdown can remove it;
     * countdownSeconds is the remaining time and is 0 when no countdown runs.
     */
    private var countdownRunnable: Runnable? = null
    private var countdownSeconds = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 返回按钮点击事件
        findViewById<Button>(R.id.backButton)?.setOnClickListener {
            finish()
        }

        // 初始化 API 服务
        apiService = ApiService()

        val phoneInput = findViewById<EditText>(R.id.phoneEditText)
        val nicknameInput = findViewById<EditText>(R.id.nicknameEditText)
        val passwordInput = findViewById<EditText>(R.id.passwordEditText)
        val codeInput = findViewById<EditText>(R.id.codeEditText)
        sendCodeButton = findViewById<Button>(R.id.sendCodeButton)
        val registerButton = findViewById<Button>(R.id.registerButton)
        val registerBySmsButton = findViewById<Button>(R.id.registerBySmsButton)

        // 注册按钮点击事件
        // 检查输入是否完整、密码长度是否足够，然后提交服务器注册并保存到本地数据库，完成后跳转到主界面
        registerButton.setOnClickListener {
            val phone = phoneInput.text.toString()
            val nickname = nicknameInput.text.toString()
            val password = passwordInput.text.toString()

            // 验证输入
            if (phone.isEmpty() || nickname.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写所有字段", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Counts characters, so "12345" (5) is rejected and "123456" (6) passes.
            if (password.length < 6) {
                Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 检查手机号是否已注册
            val repository = UserRepository(this)
            // The duplicate check looks only at the local repository, on the click thread, before
            // any server call.
            val existingUser = repository.getUserByPhone(phone)
            if (existingUser != null) {
                Toast.makeText(this, "该手机号已注册", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 创建新用户
            val userId = java.util.UUID.randomUUID().toString()
            val newUser = User(
                id = userId,
                phone = phone,
                password = password,
                nickname = nickname
            )

            // 通过 API 注册到服务器
            Toast.makeText(this, "正在注册...", Toast.LENGTH_SHORT).show()
            // All three outcomes (true, false, error) save newUser locally and open MainActivity;
            // they differ only in the toast and in whether the phone is also written to
            // preferences.
            apiService.registerUser(newUser, object : ApiService.ApiCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    if (data) {
                        // 保存到本地数据库
                        repository.createUser(newUser)
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                            val sharedPref = getSharedPreferences("StopSnoring", MODE_PRIVATE)
                            sharedPref.edit()
                                .putString("userId", userId)
                                .putString("phone", phone)
                                .apply()
                            // 跳转到主界面，并关闭注册界面
                            val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // 即使API注册失败，也保存到本地（离线模式）
                        repository.createUser(newUser)
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "本地注册成功(服务器同步失败)", Toast.LENGTH_SHORT).show()
                            val sharedPref = getSharedPreferences("StopSnoring", MODE_PRIVATE)
                            sharedPref.edit()
                                .putString("userId", userId)
                                .putString("phone", phone)
                                .apply()
                            // 跳转到主界面，并关闭注册界面
                            val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                }

                // Unlike both success branches, this one stores only userId in preferences, not
                // phone.
                override fun onError(error: String) {
                    // API 注册失败，保存到本地（离线模式）
                    repository.createUser(newUser)
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "注册成功(离线模式)", Toast.LENGTH_SHORT).show()
                        val sharedPref = getSharedPreferences("StopSnoring", MODE_PRIVATE)
                        sharedPref.edit()
                            .putString("userId", userId)
                            .apply()
                        // 跳转到主界面，并关闭注册界面
                        val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            })
        }

        // 发送验证码按钮点击事件
        sendCodeButton.setOnClickListener {
            val phone = phoneInput.text.toString()
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The number must be 11 digits, start with 1 and have a second digit from 3 to 9.
            // "13812345678" passes, "12812345678" fails on its second digit and "1381234567" fails
            // on its length.
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 开始倒计时，防止重复请求
            startCountdown()
            // 发送验证码
            apiService.sendSmsCode(phone, object : ApiService.ApiCallback<SmsResult> {
                override fun onSuccess(data: SmsResult) {
                    runOnUiThread {
                        // The server's message is shown unchanged, and the countdown keeps
                        // running.
                        Toast.makeText(this@RegisterActivity, data.message, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(error: String) {
                    runOnUiThread {
                        // 发送失败时取消倒计时
                        stopCountdown()
                        Toast.makeText(this@RegisterActivity, "发送失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        // 验证码注册按钮点击事件
        registerBySmsButton.setOnClickListener {
            val phone = phoneInput.text.toString()
            val nickname = nicknameInput.text.toString()
            val code = codeInput.text.toString()

            // No password is needed on this path, and the code's format is not checked before
            // sending.
            if (phone.isEmpty() || nickname.isEmpty() || code.isEmpty()) {
                Toast.makeText(this, "请填写所有字段", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 检查手机号是否已注册
            val repository = UserRepository(this)
            val existingUser = repository.getUserByPhone(phone)
            if (existingUser != null) {
                Toast.makeText(this, "该手机号已注册", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 通过验证码注册
            val userId = java.util.UUID.randomUUID().toString()

            Toast.makeText(this, "正在注册...", Toast.LENGTH_SHORT).show()
            // The locally generated userId is passed in, but the id later saved comes from the
            // returned User's id field.
            apiService.registerBySms(userId, phone, code, nickname, object : ApiService.ApiCallback<User?> {
                override fun onSuccess(data: User?) {
                    // A null User counts as failure: nothing is saved and the user stays on this
                    // screen.
                    if (data != null) {
                        // 保存到本地数据库
                        repository.createUser(data)
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                            val sharedPref = getSharedPreferences("StopSnoring", MODE_PRIVATE)
                            sharedPref.edit()
                                .putString("userId", data.id)
                                .apply()
                            val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "注册失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onError(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "注册失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * 开始验证码倒计时
     */
    private fun startCountdown() {
        // Worked run: the button first shows "60秒后重试". The immediate post decrements the count to
        // 59, then one tick per second follows. About 59 seconds later the count reaches 0 and
        // stopCountdown restores the button.
        countdownSeconds = 60
        updateCountdownButton()

        // The runnable reposts itself with postDelayed(this), so only one chain of ticks is queued
        // at a time.
        countdownRunnable = object : Runnable {
            override fun run() {
                countdownSeconds--
                if (countdownSeconds > 0) {
                    updateCountdownButton()
                    sendCodeButton.postDelayed(this, 1000)
                } else {
                    stopCountdown()
                }
            }
        }

        sendCodeButton.post(countdownRunnable!!)
    }

    /**
     * 停止验证码倒计时
     */
    private fun stopCountdown() {
        // Removing the pending tick stops a later decrement from overwriting the restored text; if
        // no countdown was ever started, the null field skips this step.
        countdownRunnable?.let {
            sendCodeButton.removeCallbacks(it)
        }
        countdownSeconds = 0
        sendCodeButton.text = "获取验证码"
        sendCodeButton.isEnabled = true
    }

    /**
     * 更新倒计时按钮文本
     */
    private fun updateCountdownButton() {
        sendCodeButton.text = "${countdownSeconds}秒后重试"
        sendCodeButton.isEnabled = false
    }

    /**
     * Stopping here clears any queued tick, so none is left on the button after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCountdown()
    }
}
