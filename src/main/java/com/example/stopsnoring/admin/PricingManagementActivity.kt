/*
 * Lists pricing plans from PricingPlanRepository and lets the user add, edit and delete them
 * through dialogs. The plans field is the shared state: updateListView reloads it from the
 * repository and installs a PlanEditAdapter that reads it, and showEditDialog uses its size for a
 * new plan's sortOrder. Each save or delete is written to the repository first and then followed
 * by updateListView. The screen therefore reflects what the repository returns, not local edits.
 */
package com.example.stopsnoring.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.PricingPlan
import com.example.stopsnoring.data.PricingPlanRepository

class PricingManagementActivity : AppCompatActivity() {
    private lateinit var repository: PricingPlanRepository
    /**
     * Snapshot of the repository's plans that the adapter indexes into. It is replaced on each
     * reload rather than changed in place.
     */
    private lateinit var plans: MutableList<PricingPlan>
    private lateinit var plansListView: ListView
    private lateinit var addPlanButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pricing_management)

        repository = PricingPlanRepository(this)
        plans = repository.getAllPlans().toMutableList()

        plansListView = findViewById(R.id.plansListView)
        addPlanButton = findViewById(R.id.addPlanButton)

        addPlanButton.setOnClickListener {
            showEditDialog(null)
        }

        updateListView()
    }

    /**
     * Rebuilds the list from the repository rather than calling notifyDataSetChanged. The list
     * must be reassigned before the adapter is set, because PlanEditAdapter reads plans on every
     * call.
     */
    private fun updateListView() {
        plans = repository.getAllPlans().toMutableList()
        val adapter = PlanEditAdapter()
        plansListView.adapter = adapter
    }

    /**
     * A null plan means add mode with empty fields. A non-null plan means edit mode, which
     * prefills the inputs and adds a delete button.
     */
    private fun showEditDialog(plan: PricingPlan?) {
        val isEdit = plan != null
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_plan, null)

        val nameInput = dialogView.findViewById<EditText>(R.id.planNameInput)
        val durationInput = dialogView.findViewById<EditText>(R.id.durationDaysInput)
        val priceInput = dialogView.findViewById<EditText>(R.id.priceInput)
        val descriptionInput = dialogView.findViewById<EditText>(R.id.descriptionInput)
        val enabledCheckBox = dialogView.findViewById<CheckBox>(R.id.enabledCheckBox)

        if (isEdit) {
            nameInput.setText(plan!!.name)
            durationInput.setText(plan.durationDays.toString())
            // Prefills the price using Double.toString, so a price of 30 appears as "30.0".
            priceInput.setText(plan.price.toString())
            descriptionInput.setText(plan.description)
            enabledCheckBox.isChecked = plan.enabled
        }

        // Passing a null listener still creates the Save button. Its real handler is attached once
        // the dialog is shown.
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(if (isEdit) "编辑套餐" else "添加新套餐")
            .setView(dialogView)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)

        if (isEdit) {
            // Delete opens a separate confirmation dialog. Builder button clicks dismiss this edit
            // dialog as usual.
            dialogBuilder.setNeutralButton("删除") { _, _ ->
                showDeleteConfirmDialog(plan!!)
            }
        }

        val dialog = dialogBuilder.create()

        // Replace the positive button's handler so the dialog stays open on invalid input
        dialog.setOnShowListener {
            // getButton only returns the button after show, which is why this lookup happens
            // inside the show listener.
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val name = nameInput.text.toString().trim()
                val durationDaysStr = durationInput.text.toString().trim()
                val priceStr = priceInput.text.toString().trim()
                val description = descriptionInput.text.toString().trim()
                val enabled = enabledCheckBox.isChecked

                // Validation stops at the first bad field: it sets that EditText's error, and the
                // early return leaves the dialog open.
                if (name.isEmpty()) {
                    nameInput.error = "请输入套餐名称"
                    return@setOnClickListener
                }

                // Accepts only a positive Int. "0", "abc" and "3000000000" (out of Int range) are
                // all rejected, while "30" passes.
                val durationDays = durationDaysStr.toIntOrNull()
                if (durationDays == null || durationDays <= 0) {
                    durationInput.error = "请输入有效的天数"
                    return@setOnClickListener
                }

                // Zero is allowed but negatives are rejected. For example, "0" passes, while "-1"
                // and an empty field fail.
                val price = priceStr.toDoubleOrNull()
                if (price == null || price < 0) {
                    priceInput.error = "请输入有效的价格"
                    return@setOnClickListener
                }

                if (isEdit) {
                    // copy keeps the id, sortOrder and every other field not edited in this
                    // dialog.
                    val updatedPlan = plan!!.copy(
                        name = name,
                        durationDays = durationDays,
                        price = price,
                        description = description,
                        enabled = enabled
                    )
                    repository.updatePlan(updatedPlan)
                    Toast.makeText(this, "套餐已更新", Toast.LENGTH_SHORT).show()
                } else {
                    // Places the new plan after the currently loaded ones; with three plans
                    // loaded, sortOrder becomes 4.
                    val newPlan = PricingPlan(
                        name = name,
                        durationDays = durationDays,
                        price = price,
                        description = description,
                        enabled = enabled,
                        sortOrder = plans.size + 1
                    )
                    repository.addPlan(newPlan)
                    Toast.makeText(this, "套餐已添加", Toast.LENGTH_SHORT).show()
                }

                // Reached only after a successful save, so the list is reloaded to show the
                // repository's new state.
                dialog.dismiss()
                updateListView()
            }
        }

        dialog.show()
    }

    /**
     * Deletes by id only after the user confirms, then reloads the list so the removed row
     * disappears.
     */
    private fun showDeleteConfirmDialog(plan: PricingPlan) {
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除套餐「${plan.name}」吗？")
            .setPositiveButton("删除") { _, _ ->
                repository.deletePlan(plan.id)
                Toast.makeText(this, "套餐已删除", Toast.LENGTH_SHORT).show()
                updateListView()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * As an inner class, it reads the activity's current plans on every call. getItemId returns
     * each plan's id.
     */
    inner class PlanEditAdapter : BaseAdapter() {
        override fun getCount(): Int = plans.size
        override fun getItem(position: Int): PricingPlan = plans[position]
        override fun getItemId(position: Int): Long = plans[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses recycled rows. Every field and the click listener are rebound below, so a
            // reused row never shows a previous plan.
            val view = convertView ?: LayoutInflater.from(this@PricingManagementActivity)
                .inflate(R.layout.item_pricing_plan_edit, parent, false)

            val plan = plans[position]
            val planName = view.findViewById<TextView>(R.id.planName)
            val planDuration = view.findViewById<TextView>(R.id.planDuration)
            val planDescription = view.findViewById<TextView>(R.id.planDescription)
            val planPrice = view.findViewById<TextView>(R.id.planPrice)
            val planStatus = view.findViewById<TextView>(R.id.planStatus)
            val editButton = view.findViewById<Button>(R.id.editButton)

            planName.text = plan.name
            planDuration.text = "${plan.durationDays}天"
            planDescription.text = plan.description
            planPrice.text = "¥${plan.price}"
            planStatus.text = if (plan.enabled) "启用" else "禁用"
            // The ARGB hex literals exceed Int.MAX_VALUE and are therefore Long in Kotlin. toInt()
            // gives the signed Int that setTextColor expects.
            planStatus.setTextColor(if (plan.enabled) 0xFF4CAF50.toInt() else 0xFFFF5722.toInt())

            // Captures this row's plan; it is reassigned on every bind, so recycled rows open the
            // right plan.
            editButton.setOnClickListener {
                showEditDialog(plan)
            }

            return view
        }
    }
}
