package com.example.stopsnoring.data

/**
 * 支付结果
 */
data class PaymentResult(
    val success: Boolean,
    val orderNo: String,
    val vipExpireDate: Long = 0,
    val amount: Double = 0.0,
    val durationDays: Int = 0,
    val paymentMethod: String = "",
    val wxAppId: String = "",
    val wxPartnerId: String = "",
    val wxPrepayId: String = "",
    val wxPackage: String = "Sign=WXPay",
    val wxNonceStr: String = "",
    val wxTimeStamp: String = "",
    val wxSign: String = "",
    val alipayOrderInfo: String = ""
)
