package com.example.stopsnoring.data

import android.content.Context

class PaymentRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    fun getAllPayments(): List<Payment> {
        val payments = mutableListOf<Payment>()
        val cursor = dbHelper.readableDatabase.query(
            DatabaseHelper.TABLE_PAYMENTS,
            arrayOf("id", "userId", "phone", "amount", "paymentMethod", "durationDays", "orderNo", "status", "createdAt"),
            null, null, null, null, "createdAt DESC"
        )
        while (cursor.moveToNext()) {
            payments.add(
                Payment(
                    cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("userId")),
                    cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                    cursor.getString(cursor.getColumnIndexOrThrow("paymentMethod")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("durationDays")),
                    cursor.getString(cursor.getColumnIndexOrThrow("orderNo")),
                    cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"))
                )
            )
        }
        cursor.close()
        return payments
    }
}
