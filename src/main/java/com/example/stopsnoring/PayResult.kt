/*
 * Result codes whose string values are passed to PayListener as the result argument.
 */
package com.example.stopsnoring

/**
 * 支付结果常量
 */
enum class PayResult(val code: String) {
    SUCCESS("SUCCESS"),
    CANCEL("CANCEL"),
    FAILED("FAILED")
}
