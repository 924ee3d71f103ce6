package com.example.stopsnoring.admin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.AdminRepository

/**
 * 管理后台入口：管理员登录后才显示用户管理、支付记录和套餐管理三个入口。
 */
class AdminLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_login)

        val usernameEditText = findViewById<EditText>(R.id.usernameEditText)
        val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        val screens = mapOf(
            R.id.userManagementButton to UserManagementActivity::class.java,
            R.id.paymentRecordButton to PaymentRecordActivity::class.java,
            R.id.pricingManagementButton to PricingManagementActivity::class.java
        )
        screens.forEach { (buttonId, screen) ->
            findViewById<Button>(buttonId).apply {
                visibility = View.GONE
                setOnClickListener { startActivity(Intent(this@AdminLoginActivity, screen)) }
            }
        }

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            val admin = AdminRepository(this).login(usernameEditText.text.toString().trim(), passwordEditText.text.toString())
            if (admin == null) {
                Toast.makeText(this, "用户名或密码错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(this, "欢迎，${admin.username}", Toast.LENGTH_SHORT).show()
            screens.keys.forEach { findViewById<Button>(it).visibility = View.VISIBLE }
        }
    }
}
