/*
 * Shows the payments returned by PaymentRepository.getAllPayments as a read-only text list.
 * onCreate loads the payments once, turns each into a multi-line string with formatPayment, and
 * binds those strings to the ListView through an ArrayAdapter. The list is not reloaded while the
 * activity stays open. The back button finishes the activity.
 */
package com.example.stopsnoring.admin

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.Payment
import com.example.stopsnoring.data.PaymentRepository

class PaymentRecordActivity : AppCompatActivity() {
    private lateinit var paymentRepository: PaymentRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_record)

        paymentRepository = PaymentRepository(this)

        val listView = findViewById<ListView>(R.id.paymentListView)
        val backButton = findViewById<Button>(R.id.backButton)

        val payments = paymentRepository.getAllPayments()
        val displayList = payments.map { formatPayment(it) }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, displayList)
        listView.adapter = adapter

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Builds one six-line block per payment, with one labelled line per field, and inserts each
     * value as it is. The raw string keeps its line breaks, so each list row shows six lines. The
     * continuation lines start at column zero because any indentation would appear in the text.
     */
    private fun formatPayment(payment: Payment): String {
        return """订单号: ${payment.orderNo}
用户ID: ${payment.userId}
手机号: ${payment.phone}
金额: ¥${payment.amount}
方式: ${payment.paymentMethod}
状态: ${payment.status}"""
    }
}
