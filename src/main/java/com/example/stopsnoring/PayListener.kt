/*
 * Callback through which payment outcomes arrive, giving the method, result code and message.
 */
package com.example.stopsnoring

/**
 * 支付结果回调接口
 */
interface PayListener {
    fun onPayResult(paymentMethod: String, result: String, message: String)
}
