package com.example.stopsnoring.data

/**
 * 短信发送结果
 * @property success 是否成功
 * @property message 结果消息
 */
data class SmsResult(
    val success: Boolean,
    val message: String
)
