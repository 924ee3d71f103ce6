package com.example.stopsnoring

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.PaymentRepository
import com.example.stopsnoring.data.VipStatus
import com.example.stopsnoring.ui.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Test code alone: an Alipay answer of the test's choosing, in place of the unpaid stand-in. */
@Implements(PayTask::class)
class ShadowPayTask {
    @Implementation
    fun pay(orderInfo: String, showLoading: Boolean): String? = answer

    companion object {
        @Volatile
        var answer: String? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val server = Backend.use()

    private fun openPayment(): PaymentActivity {
        val payment = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        waitFor("plan cards") { payment.findViewById<LinearLayout>(R.id.plansContainer).childCount == 3 }
        return payment
    }

    private fun PaymentActivity.card(index: Int) = findViewById<LinearLayout>(R.id.plansContainer).getChildAt(index)

    private fun vipOnServer(userId: String) = call<VipStatus> { ApiService().checkVipStatus(userId, it) }.first!!.isVip

    @Test
    fun plansAppearAsCardsAndAPlanMustBeChosen() {
        loggedInUser("13900000001")
        val payment = openPayment()
        val card = payment.card(0)
        assertEquals("月卡", card.findViewById<TextView>(R.id.planName).text)
        assertEquals("30天", card.findViewById<TextView>(R.id.planDuration).text)
        assertEquals("¥30.0", card.findViewById<TextView>(R.id.planPrice).text)
        assertEquals("¥45.0", card.findViewById<TextView>(R.id.planOriginalPrice).text)

        payment.click(R.id.payButton)
        assertEquals("请选择套餐", ShadowToast.getTextOfLatestToast())
        assertTrue(PaymentRepository(appContext).getAllPayments().isEmpty())
    }

    @Test
    fun eachMethodCreatesAStoredOrderAndEndsUnpaid() {
        val user = loggedInUser("13900000002")
        val payment = openPayment()
        payment.card(1).performClick()
        assertEquals(R.drawable.selected_plan_bg, shadowOf(payment.card(1).background).createdFromResId)
        assertEquals(R.drawable.normal_plan_bg, shadowOf(payment.card(0).background).createdFromResId)

        payment.findViewById<View>(R.id.alipayRadio).performClick()
        payment.click(R.id.payButton)
        waitForToast("支付已取消")
        payment.findViewById<View>(R.id.wechatRadio).performClick()
        payment.click(R.id.payButton)
        waitForToast("无法调起微信支付")

        val orders = PaymentRepository(appContext).getAllPayments()
        assertEquals(setOf("alipay", "wechat"), orders.map { it.paymentMethod }.toSet())
        for (order in orders) {
            assertEquals(user.id, order.userId)
            assertEquals(78.0, order.amount, 0.0)
            assertEquals(90, order.durationDays)
            assertEquals("pending", order.status)
            assertEquals("pending", call { ApiService().checkPaymentStatus(order.orderNo, it) }.first!!.status)
        }
        assertFalse(vipOnServer(user.id))
        assertFalse(payment.isFinishing)
    }

    @Test
    fun aSuccessIsTrustedOnlyOnceTheBackendConfirmsTheOrder() {
        val user = loggedInUser("13900000003")
        VipManager.initialize(appContext, user.id)
        val payment = openPayment()
        payment.card(0).performClick()
        payment.findViewById<View>(R.id.alipayRadio).performClick()
        payment.click(R.id.payButton)
        waitForToast("支付已取消")
        val orderNo = PaymentRepository(appContext).getAllPayments().single().orderNo

        payment.onPayResult("alipay", PayResult.SUCCESS.code, "")
        waitForToast("订单状态: pending")
        assertFalse(VipManager.isVip())

        server.confirmPayment(orderNo)
        payment.onPayResult("alipay", PayResult.SUCCESS.code, "")
        waitForToast("支付成功！VIP已开通")
        assertTrue(payment.isFinishing)
        assertTrue(VipManager.isVip())
        assertEquals(30, VipManager.getRemainingDays() + 1)
        assertEquals("success", PaymentRepository(appContext).getAllPayments().single().status)
    }

    @Test
    @Config(shadows = [ShadowPayTask::class])
    fun alipayStatusesMapToResults() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var outcome: Pair<String, String>? = null
        PayManager.setListener(object : PayListener {
            override fun onPayResult(paymentMethod: String, result: String, message: String) {
                outcome = result to message
            }
        })
        val expected = listOf(
            "9000" to PayResult.SUCCESS, "6001" to PayResult.CANCEL, "4000" to PayResult.CANCEL,
            "8000" to PayResult.CANCEL, "7000" to PayResult.FAILED
        )
        for ((status, result) in expected) {
            outcome = null
            ShadowPayTask.answer = """{"resultStatus":"$status","memo":"m$status"}"""
            PayManager.startAlipay(activity, "order")
            waitFor(status) { outcome != null }
            assertEquals(result.code to "m$status", outcome)
        }
        outcome = null
        ShadowPayTask.answer = "not json"
        PayManager.startAlipay(activity, "order")
        waitFor("error") { outcome != null }
        assertEquals(PayResult.FAILED.code, outcome!!.first)
        PayManager.setListener(null)
    }

    @Test
    fun vipExpiryRulesAndTheSyncThatMainStarts() {
        val day = 24 * 60 * 60 * 1000L
        VipManager.initialize(appContext, "nobody")
        assertFalse(VipManager.checkVipExpired())
        assertEquals("未开通", VipManager.getExpireDateString())
        VipManager.saveVipStatus(true, System.currentTimeMillis() + day + day / 2)
        assertTrue(VipManager.isVip())
        assertEquals(1, VipManager.getRemainingDays())
        VipManager.saveVipStatus(true, System.currentTimeMillis() - 1000)
        assertFalse(VipManager.isVip())
        assertTrue(VipManager.checkVipExpired())
        assertFalse(prefs.getBoolean("isVip", true))
        assertEquals(0, VipManager.getRemainingDays())

        // A user made VIP on the backend (by test code) is synced when the main screen opens.
        val user = loggedInUser("13900000004")
        prefs.edit().remove("vipLastSyncTime").apply()
        val orderNo = call { ApiService().createPayment(user.id, user.phone, "3", "alipay", it) }.first!!.orderNo
        server.confirmPayment(orderNo)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("VIP sync") { VipManager.isVip() }
        assertEquals(364, VipManager.getRemainingDays())
    }
}
