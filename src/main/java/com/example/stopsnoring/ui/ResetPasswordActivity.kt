/*
 * Lets a user reset their password by SMS: they request a code for a phone number, then send the
 * phone number, code and new password through ApiService. Both requests report back through
 * ApiCallback, and each result is moved onto the UI thread before views or toasts are touched. A
 * 60-second countdown, run by a Runnable posted to the send button, keeps that button disabled
 * between requests. stopCountdown ends the countdown in three places: when a send fails, when the
 * count reaches zero, and in onDestroy.
 */
package com.example.stopsnoring.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.ResetPasswordResult
import com.example.stopsnoring.data.SmsResult

/**
 * 重置密码活动
 * 通过短信验证码重置账户密码
 */
class ResetPasswordActivity : AppCompatActivity() {
    
    private lateinit var apiService: ApiService
    private lateinit var sendCodeButton: Button
    /**
     * Seconds left before another code can be requested; 0 means no countdown is running.
     */
    private var countdownSeconds = 0
    /**
     * Holds the posted Runnable so stopCountdown can remove it from the button's queue.
     */
    private var countdownRunnable: Runnable? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        
        apiService = ApiService()
        
        // 初始化UI组件
        val phoneEditText = findViewById<EditText>(R.id.phoneEditText)
        val codeEditText = findViewById<EditText>(R.id.codeEditText)
        val newPasswordEditText = findViewById<EditText>(R.id.newPasswordEditText)
        sendCodeButton = findViewById(R.id.sendCodeButton)
        val resetButton = findViewById<Button>(R.id.resetButton)
        val backButton = findViewById<Button>(R.id.backButton)
        
        val activity = this
        
        // 发送验证码按钮
        sendCodeButton.setOnClickListener {
            val phone = phoneEditText.text.toString()
            
            if (phone.isEmpty()) {
                Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Accepts exactly 11 digits that start with 1 and then 3–9, so 13812345678 passes and
            // 12812345678 is rejected.
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                Toast.makeText(activity, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 开始倒计时
            startCountdown()
            
            // The countdown has already started here, so the button stays disabled while the
            // request is in flight. If the request fails, onError turns the button back on.
            apiService.sendSmsCode(phone, object : ApiService.ApiCallback<SmsResult> {
                override fun onSuccess(result: SmsResult) {
                    // Views and Toast must only be used on the main thread, so the callback body
                    // is run there.
                    runOnUiThread {
                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                    }
                }
                
                override fun onError(error: String) {
                    runOnUiThread {
                        stopCountdown()
                        Toast.makeText(activity, "发送失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        
        // 重置密码按钮
        resetButton.setOnClickListener {
            val phone = phoneEditText.text.toString()
            val code = codeEditText.text.toString()
            val newPassword = newPasswordEditText.text.toString()
            
            // 验证输入
            if (phone.isEmpty() || code.isEmpty() || newPassword.isEmpty()) {
                Toast.makeText(activity, "请填写所有字段", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Only the password length is checked here; the phone number and code are sent as
            // typed.
            if (newPassword.length < 6) {
                Toast.makeText(activity, "密码至少6位", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            Toast.makeText(activity, "正在修改密码...", Toast.LENGTH_SHORT).show()
            
            apiService.resetPasswordBySms(phone, code, newPassword, object : ApiService.ApiCallback<ResetPasswordResult> {
                override fun onSuccess(result: ResetPasswordResult) {
                    runOnUiThread {
                        // A reply with success false keeps the screen open so the user can correct
                        // the fields. A failed request goes to onError instead.
                        if (result.success) {
                            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onError(error: String) {
                    runOnUiThread {
                        Toast.makeText(activity, "修改失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        
        // 返回按钮
        backButton.setOnClickListener {
            finish()
        }
    }
    
    /**
     * 开始倒计时
     */
    private fun startCountdown() {
        // Trace: the button first shows 60, then the immediate post lowers the count to 59. Each
        // later run lowers it by one, second by second. The run that reaches 0 calls stopCountdown
        // instead of posting again, about 59 seconds after the start.
        countdownSeconds = 60
        updateCountdownButton()
        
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
     * 停止倒计时
     */
    private fun stopCountdown() {
        // Without removing the callback, a pending run would keep counting down and disable the
        // button again.
        countdownRunnable?.let { sendCodeButton.removeCallbacks(it) }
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
    
    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending Runnable so it does not keep posting itself against this destroyed
        // activity's button.
        stopCountdown()
    }
}
