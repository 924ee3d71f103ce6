/*
 * Holds one payments-table row, field for field, as PaymentRepository writes and reads it.
 */
package com.example.stopsnoring.data

data class Payment(
    val id: String,
    val userId: String,
    val phone: String,
    val amount: Double,
    val paymentMethod: String,
    val durationDays: Int,
    val orderNo: String,
    val status: String,
    val createdAt: Long
)
