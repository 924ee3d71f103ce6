package com.example.stopsnoring.data

/**
 * 支付状态
 */
data class PaymentStatus(
    val success: Boolean,
    val status: String,
    val orderNo: String,
    val amount: Double,
    val paidAt: Long?
)
