/*
 * Lists the enabled pricing plans as radio buttons and starts payment for the chosen plan.
 * onCreate inserts the default plans, builds the list and wires the two payment buttons. Each
 * button sends the plan and a payment method to PaymentActivity. onResume rebuilds the list each
 * time the screen returns, so it follows the repository. selectedPlan is the state shared between
 * the radio group listener and the buttons.
 */
package com.example.stopsnoring.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.PricingPlan
import com.example.stopsnoring.data.PricingPlanRepository

class VIPActivity : AppCompatActivity() {

    private lateinit var pricingPlanRepository: PricingPlanRepository
    private lateinit var plansRadioGroup: RadioGroup
    /**
     * This stays null until loadPlans checks a first plan. While it is null, the payment buttons
     * show a toast instead of starting payment.
     */
    private var selectedPlan: PricingPlan? = null
    private var plans: List<PricingPlan> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)

        // The repository must exist before insertDefaultPlans and loadPlans, which both use it.
        pricingPlanRepository = PricingPlanRepository(this)

        // 插入默认套餐
        pricingPlanRepository.insertDefaultPlans()

        val infoTextView = findViewById<TextView>(R.id.infoTextView)
        plansRadioGroup = findViewById(R.id.plansRadioGroup)
        val alipayButton = findViewById<Button>(R.id.alipayButton)
        val wechatButton = findViewById<Button>(R.id.wechatButton)

        infoTextView.text = "当前版本: 1.0.0 (1)"

        // 加载并显示所有可用套餐
        loadPlans()

        alipayButton.setOnClickListener {
            selectedPlan?.let { plan ->
                startPaymentActivity("alipay", plan)
            } ?: run {
                Toast.makeText(this, "请选择套餐", Toast.LENGTH_SHORT).show()
            }
        }

        wechatButton.setOnClickListener {
            selectedPlan?.let { plan ->
                startPaymentActivity("wechat", plan)
            } ?: run {
                Toast.makeText(this, "请选择套餐", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 重新加载套餐
        loadPlans()
    }

    private fun loadPlans() {
        // This runs in onCreate and again in every onResume, so at startup the list is built
        // twice. Each rebuild resets the choice to the first plan.
        plans = pricingPlanRepository.getEnabledPlans()
        
        // 清空现有选项
        plansRadioGroup.removeAllViews()
        
        if (plans.isEmpty()) {
            // 如果没有套餐,显示提示信息
            val textView = TextView(this)
            textView.text = "暂无可用套餐"
            textView.setPadding(16, 16, 16, 16)
            plansRadioGroup.addView(textView)
            return
        }
        
        // 动态创建RadioButton
        plans.forEachIndexed { index, plan ->
            val radioButton = RadioButton(this)
            // The list index doubles as the button id, which lets the listener map checkedId
            // straight back into plans.
            radioButton.id = index
            radioButton.text = "${plan.name} - ¥${plan.price} (${plan.durationDays}天)"
            radioButton.textSize = 16f
            radioButton.setPadding(8, 16, 8, 16)
            
            plansRadioGroup.addView(radioButton)
            
            // 默认选中第一个
            if (index == 0) {
                radioButton.isChecked = true
                // On the first load no listener is attached yet, so the selection is recorded here
                // directly rather than through the listener.
                selectedPlan = plan
            }
        }
        
        // 设置选择改变监听器
        plansRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId >= 0 && checkedId < plans.size) {
                selectedPlan = plans[checkedId]
            }
        }
    }

    private fun startPaymentActivity(paymentMethod: String, plan: PricingPlan) {
        val intent = Intent(this, PaymentActivity::class.java).apply {
            // Only the method, duration, name and price are passed as extras; the payment screen
            // receives no plan object.
            putExtra("paymentMethod", paymentMethod)
            putExtra("durationDays", plan.durationDays)
            putExtra("planName", plan.name)
            putExtra("price", plan.price)
        }
        startActivity(intent)
        // Finishing closes this screen once payment starts, so it is not left on the back stack
        // behind the payment screen.
        finish()
    }
}
