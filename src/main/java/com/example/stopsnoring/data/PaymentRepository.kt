/*
 * Stores and reads rows of DatabaseHelper's payments table, each mapped to a Payment. Inserts
 * write every field as given, status changes are keyed by orderNo, and reads return the whole
 * table newest first.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context

class PaymentRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    /**
     * Returns the new row id, or -1 if the insert fails, which includes a repeated id or orderNo
     * because both are unique.
     */
    fun insertPayment(payment: Payment): Long {
        val values = ContentValues().apply {
            put("id", payment.id)
            put("userId", payment.userId)
            put("phone", payment.phone)
            put("amount", payment.amount)
            put("paymentMethod", payment.paymentMethod)
            put("durationDays", payment.durationDays)
            put("orderNo", payment.orderNo)
            put("status", payment.status)
            put("createdAt", payment.createdAt)
        }
        return dbHelper.writableDatabase.insert(DatabaseHelper.TABLE_PAYMENTS, null, values)
    }

    /**
     * Returns the number of rows changed: 0 when no payment has that orderNo, otherwise 1, because
     * orderNo is unique.
     */
    fun updateStatus(orderNo: String, status: String): Int {
        val values = ContentValues().apply { put("status", status) }
        return dbHelper.writableDatabase.update(DatabaseHelper.TABLE_PAYMENTS, values, "orderNo = ?", arrayOf(orderNo))
    }

    /**
     * Loads every payment sorted by createdAt descending; an empty table gives an empty list.
     */
    fun getAllPayments(): List<Payment> {
        val payments = mutableListOf<Payment>()
        val cursor = dbHelper.readableDatabase.query(
            DatabaseHelper.TABLE_PAYMENTS,
            arrayOf("id", "userId", "phone", "amount", "paymentMethod", "durationDays", "orderNo", "status", "createdAt"),
            null, null, null, null, "createdAt DESC"
        )
        // Column positions are looked up by name for each row, so the projection order above does
        // not matter.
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
