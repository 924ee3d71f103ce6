/*
 * Shows an about screen with a fixed version label and a feedback form, and sends the form through
 * ApiService. onCreate inflates the layout and binds the widgets in initViews before
 * setupClickListeners wires the buttons, since the listeners read the lateinit fields. Submitting
 * trims the three inputs and stops with a Toast if type or content is blank. Otherwise it posts
 * them, and the callback shows the outcome and clears the form only on success.
 */
package com.example.stopsnoring

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.FeedbackResult

class AboutActivity : AppCompatActivity() {

    private lateinit var feedbackType: EditText
    private lateinit var feedbackPhone: EditText
    private lateinit var feedbackContent: EditText
    private lateinit var submitButton: Button
    private lateinit var backButton: Button
    private lateinit var versionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        initViews()
        setupClickListeners()
    }

    private fun initViews() {
        feedbackType = findViewById(R.id.feedbackType)
        feedbackPhone = findViewById(R.id.feedbackPhone)
        feedbackContent = findViewById(R.id.feedbackContent)
        submitButton = findViewById(R.id.submitButton)
        backButton = findViewById(R.id.backButton)
        versionTextView = findViewById(R.id.versionTextView)
        versionTextView.text = "版本 1.0.0 (1)"
    }

    private fun setupClickListeners() {
        submitButton.setOnClickListener {
            submitFeedback()
        }

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * The phone field is never checked, so an empty phone is sent as an empty string. Type and
     * content must be non-blank after trimming, so input made only of spaces counts as empty.
     */
    private fun submitFeedback() {
        val type = feedbackType.text.toString().trim()
        val phone = feedbackPhone.text.toString().trim()
        val contentText = feedbackContent.text.toString().trim()

        if (type.isEmpty()) {
            Toast.makeText(this, "请选择反馈类型", Toast.LENGTH_SHORT).show()
            return
        }

        if (contentText.isEmpty()) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show()
            return
        }

        val apiService = ApiService()
        
        // Both callbacks go through runOnUiThread because they touch Toasts and EditTexts. On
        // error the form keeps its text, so the user can submit again without retyping.
        apiService.submitFeedback(type, phone, contentText, object : ApiService.ApiCallback<FeedbackResult> {
            override fun onSuccess(result: FeedbackResult) {
                runOnUiThread {
                    Toast.makeText(this@AboutActivity, "反馈提交成功！感谢您的意见", Toast.LENGTH_SHORT).show()
                    
                    // 清空表单
                    feedbackType.setText("")
                    feedbackPhone.setText("")
                    feedbackContent.setText("")
                }
            }

            override fun onError(error: String) {
                runOnUiThread {
                    Toast.makeText(this@AboutActivity, "提交失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
