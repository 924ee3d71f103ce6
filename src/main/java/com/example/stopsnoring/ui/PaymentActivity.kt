/*
 * Runs the VIP purchase screen. It fetches pricing plans and shows each as a tappable card, tracks
 * the chosen plan and payment method, asks the server to create an order, stores that order
 * locally as pending, and passes the returned parameters to WeChat or Alipay through PayManager.
 * The SDK outcome comes back through onPayResult; on success it asks the server for the order
 * status, writes that status to the local record and, if it is "success", fetches and saves the
 * VIP state before closing. currentPaymentResult links order creation to that later callback. The
 * activity registers as PayManager's listener in onCreate and clears it in onDestroy.
 */
package com.example.stopsnoring.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.PayListener
import com.example.stopsnoring.PayManager
import com.example.stopsnoring.PayResult
import com.example.stopsnoring.R
import com.example.stopsnoring.VipManager
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.Payment
import com.example.stopsnoring.data.PaymentRepository
import com.example.stopsnoring.data.PaymentResult
import com.example.stopsnoring.data.PaymentStatus
import com.example.stopsnoring.data.PricingPlan
import com.example.stopsnoring.data.VipStatus

/**
 * Native In-App Payment Activity.
 *
 * Flow: 
 * 1. Select VIP plan
 * 2. Choose payment method (WeChat / Alipay)
 * 3. Client asks the server to create the order → server returns the order params
 * 4. Client invokes the native SDK with those params
 * 5. PayManager SDK callback reports the result
 * 6. On success the client checks the order status on the server, then refreshes the VIP status
 */
class PaymentActivity : AppCompatActivity(), PayListener {

    companion object {
        private const val TAG = "PaymentActivity"
    }

    /**
     * Each ApiService callback below wraps its view and Toast work in runOnUiThread before
     * touching the UI.
     */
    private lateinit var apiService: ApiService
    
    // Plans loaded dynamically – render them as cards
    private lateinit var plansContainer: LinearLayout
    /**
     * Stays null until a plan card is tapped; the pay button checks it, and that check is what
     * makes the `!!` in processPayment hold.
     */
    private var selectedPlan: PricingPlan? = null
    /**
     * Defaults to "wechat", the same as the radio listener's else branch. The SDK is later chosen
     * from the server's echoed paymentMethod, not from this field.
     */
    private var selectedPaymentMethod: String = "wechat"
    
    // Last created payment result
    private var currentPaymentResult: PaymentResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        plansContainer = findViewById(R.id.plansContainer)
        apiService = ApiService()

        // WeChat AppID comes from the string resources; the placeholder value means it is not configured.
        val wxAppId = getString(R.string.wx_app_id)
        // When the resource is empty or still the placeholder, initWx is skipped. payWithWeChat
        // still runs later with the server's appId or this same resource.
        if (wxAppId.isNotEmpty() && wxAppId != "wxYOUR_APP_ID_HERE") {
            PayManager.initWx(this, wxAppId)
        }
        
        // Makes this activity the receiver of onPayResult; onDestroy sets it back to null so
        // results are not delivered to a destroyed activity.
        PayManager.setListener(this)

        // Setup back button
        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        // Payment method selection
        findViewById<RadioGroup>(R.id.paymentMethodGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                selectedPaymentMethod = when (checkedId) {
                    R.id.wechatRadio -> "wechat"
                    R.id.alipayRadio -> "alipay"
                    else -> "wechat"
                }
            }

        // Pay Button
        findViewById<Button>(R.id.payButton).setOnClickListener {
            // This is the only caller of processPayment, so a plan is always selected when it
            // runs.
            if (selectedPlan != null) {
                processPayment()
            } else {
                Toast.makeText(this, "请选择套餐", Toast.LENGTH_SHORT).show()
            }
        }

        // Load pricing plans from backend
        loadPlans()
    }

    override fun onDestroy() {
        super.onDestroy()
        PayManager.setListener(null)
    }

    /**
     * Loads plans once from onCreate; on error the container stays empty and only a Toast is
     * shown.
     */
    private fun loadPlans() {
        apiService.getPricingPlans(object : ApiService.ApiCallback<List<PricingPlan>> {
            override fun onSuccess(result: List<PricingPlan>) {
                runOnUiThread { displayPlans(result) }
            }

            override fun onError(error: String) {
                runOnUiThread {
                    Toast.makeText(this@PaymentActivity, "加载套餐失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Rebuilds every card from scratch, so a second call replaces the earlier cards instead of
     * adding to them. For example, a plan with durationDays 30 and price 19.9 shows "30天" and
     * "¥19.9".
     */
    private fun displayPlans(plans: List<PricingPlan>) {
        plansContainer.removeAllViews()
        for (plan in plans) {
            val planView = layoutInflater.inflate(R.layout.item_pricing_plan, plansContainer, false)
            
            planView.findViewById<TextView>(R.id.planName).text = plan.name
            planView.findViewById<TextView>(R.id.planDuration).text = "${plan.durationDays}天"
            planView.findViewById<TextView>(R.id.planPrice).text = "¥${plan.price}"
            
            // With no originalPrice, the strike-through view keeps whatever its layout defines.
            plan.originalPrice?.let { originalPrice ->
                val priceView = planView.findViewById<TextView>(R.id.planOriginalPrice)
                priceView.text = "¥$originalPrice"
                priceView.paintFlags = priceView.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            }
            
            planView.setOnClickListener {
                selectedPlan = plan
                updateSelection()
            }
            
            // The tag lets updateSelection find each card's plan without a separate index.
            planView.tag = plan
            
            // The margin of 24 is in pixels, because LayoutParams margins are pixel values.
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 24 }
            plansContainer.addView(planView, params)
        }
    }

    /**
     * Repaints every card: the one whose tagged plan equals selectedPlan gets the selected
     * background and all others get the normal one. A child without a PricingPlan tag yields null
     * and so always gets the normal background.
     */
    private fun updateSelection() {
        for (i in 0 until plansContainer.childCount) {
            val child = plansContainer.getChildAt(i)
            val planData = child.tag as? PricingPlan
            child.setBackgroundResource(
                if (planData == selectedPlan) R.drawable.selected_plan_bg 
                else R.drawable.normal_plan_bg
            )
        }
    }

    private fun processPayment() {
        // Get userId and phone from shared preferences
        val prefs = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""
        val phone = prefs.getString("phone", "") ?: ""
        
        // A missing userId key reads as "", so the user is stopped here before the spinner appears
        // or any request is sent.
        if (userId.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        val plan = selectedPlan!!
        apiService.createPayment(userId, phone, plan.id.toString(), selectedPaymentMethod,
            object : ApiService.ApiCallback<PaymentResult> {

                // Caches the result before calling the SDK, because onPayResult reads the orderNo
                // from currentPaymentResult. The local record starts as "pending";
                // verifyPaymentSuccess later overwrites its status by orderNo.
                override fun onSuccess(result: PaymentResult) {
                    runOnUiThread { progressBar.visibility = View.GONE }

                    currentPaymentResult = result
                    PaymentRepository(this@PaymentActivity).insertPayment(Payment(result.orderNo, userId, phone,
                        result.amount, result.paymentMethod, result.durationDays, result.orderNo, "pending", System.currentTimeMillis()))
                    invokeNativePaySdk(result)
                }

                override fun onError(error: String) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        Toast.makeText(
                            this@PaymentActivity,
                            "创建订单失败: $error",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Dispatches the created order to the native SDK matching its payment method.
     */
    private fun invokeNativePaySdk(result: PaymentResult) {
        // Branches on the server's paymentMethod string; any value other than "wechat" or "alipay"
        // only shows a Toast.
        when (result.paymentMethod) {
            "wechat" -> payWithWeChat(result)
            "alipay" -> payWithAlipay(result)
            else -> Toast.makeText(this, "不支持的支付方式", Toast.LENGTH_SHORT).show()
        }
    }

    // ─── WeChat Native Invoke ─────────────────────────────────────────────────

    private fun payWithWeChat(r: PaymentResult) {
        val prepayId = r.wxPrepayId
        val sign = r.wxSign

        // A blank prepayId or sign aborts before PayManager is called. The pending local record
        // and currentPaymentResult stay as they are.
        if (prepayId.isBlank() || sign.isBlank()) {
            Log.e(TAG, "微信支付参数缺失: $r")
            Toast.makeText(this, "微信支付参数缺失，请联系客服", Toast.LENGTH_LONG).show()
            return
        }

        // Prefer server-returned appId; fall back to the one in the string resources.
        val appId = r.wxAppId.ifBlank { getString(R.string.wx_app_id) }
        // Used when the server leaves wxPackage blank.
        val packageValue = r.wxPackage.ifBlank { "Sign=WXPay" }

        val launched = PayManager.startWxPay(
            activity = this,
            appId = appId,
            partnerId = r.wxPartnerId,
            prepayId = prepayId,
            packageValue = packageValue,
            nonceStr = r.wxNonceStr,
            timeStamp = r.wxTimeStamp,
            sign = sign
        )

        // false means the SDK was not started; only a Toast follows and the local record stays
        // pending.
        if (!launched) {
            Toast.makeText(this, "无法调起微信支付", Toast.LENGTH_SHORT).show()
        }
    }

    // ─── Alipay Native Invoke ─────────────────────────────────────────────────

    private fun payWithAlipay(r: PaymentResult) {
        val orderInfo = r.alipayOrderInfo

        // A blank order string aborts before PayManager, just like the WeChat check.
        if (orderInfo.isBlank()) {
            Log.e(TAG, "支付宝订单字符串为空: $r")
            Toast.makeText(this, "支付宝支付参数缺失，请联系客服", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this, "正在打开支付宝...", Toast.LENGTH_SHORT).show()

        // The outcome arrives later through onPayResult, not as a return value.
        PayManager.startAlipay(this, orderInfo)
    }

    // ─── PayListener — SDK callback ──────────────────────────────────────────

    override fun onPayResult(paymentMethod: String, result: String, message: String) {
        Log.d(TAG, "onPayResult method=$paymentMethod result=$result msg=$message")
        runOnUiThread {
            // Compares against the PayResult codes; any code other than SUCCESS or CANCEL,
            // including unknown ones, takes the failure branch with the SDK's message.
            when (result) {
                PayResult.SUCCESS.code -> {
                    Toast.makeText(this, "支付成功，正在开通VIP...", Toast.LENGTH_SHORT).show()
                    // Confirm the order with the server instead of trusting the SDK callback alone.
                    val orderNo = currentPaymentResult?.orderNo
                    // If no order was created in this instance, success is only shown as a Toast
                    // and nothing is verified.
                    if (orderNo != null) verifyPaymentSuccess(orderNo)
                }
                PayResult.CANCEL.code -> {
                    Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(this, "支付失败: $message", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Queries the order status on the server; refreshes the VIP status when it succeeded.
     */
    private fun verifyPaymentSuccess(orderNo: String) {
        // The server's status, not the SDK callback, decides whether VIP is refreshed; any status
        // except "success" is only shown to the user.
        apiService.checkPaymentStatus(orderNo, object : ApiService.ApiCallback<PaymentStatus> {
            override fun onSuccess(result: PaymentStatus) {
                // Runs on the callback's thread before runOnUiThread, so the local record gets the
                // server status whatever it is.
                PaymentRepository(this@PaymentActivity).updateStatus(orderNo, result.status)
                runOnUiThread {
                    if (result.status == "success") {
                        refreshVipStatus()
                    } else {
                        Toast.makeText(
                            this@PaymentActivity,
                            "订单状态: ${result.status}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            override fun onError(error: String) {
                runOnUiThread {
                    Toast.makeText(this@PaymentActivity, "查询订单状态失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Reads the same "userId" preference as processPayment and quietly stops if it is empty.
     */
    private fun refreshVipStatus() {
        val prefs = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""
        if (userId.isEmpty()) return
        apiService.checkVipStatus(userId, object : ApiService.ApiCallback<VipStatus> {
            override fun onSuccess(result: VipStatus) {
                runOnUiThread {
                    val now = System.currentTimeMillis()
                    // VIP counts only if the flag is set and the expiry is still in the future,
                    // e.g. with now = 2000 and vipExpireDate = 1500, valid is false even when
                    // isVip is true.
                    val valid = result.isVip && result.vipExpireDate > now
                    VipManager.saveVipStatus(valid, result.vipExpireDate)
                    Toast.makeText(this@PaymentActivity, "支付成功！VIP已开通", Toast.LENGTH_LONG).show()
                    // The screen closes only after the VIP state is saved; on error it stays open
                    // with a Toast.
                    finish()
                }
            }
            override fun onError(error: String) {
                runOnUiThread {
                    Toast.makeText(this@PaymentActivity, "同步VIP状态失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
