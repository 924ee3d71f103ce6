/*
 * Stores PricingPlan rows in the pricing_plans table and reads them back through cursorToPlan.
 * Both list queries order by sortOrder, then durationDays, so the enabled list and the full list
 * share one sequence. Writes save enabled as 1 or 0, which is the value getEnabledPlans filters
 * on. insertDefaultPlans seeds four plans through addPlan, but only when getAllPlans finds no
 * rows.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

class PricingPlanRepository(context: Context) {

    private val dbHelper = DatabaseHelper(context)

    /**
     * The cursor must already sit on a row. If a column is missing, getColumnIndexOrThrow throws
     * rather than letting the wrong field be read.
     */
    private fun cursorToPlan(cursor: Cursor): PricingPlan {
        val idIndex = cursor.getColumnIndexOrThrow("id")
        val nameIndex = cursor.getColumnIndexOrThrow("name")
        val durationDaysIndex = cursor.getColumnIndexOrThrow("durationDays")
        val priceIndex = cursor.getColumnIndexOrThrow("price")
        val descriptionIndex = cursor.getColumnIndexOrThrow("description")
        val enabledIndex = cursor.getColumnIndexOrThrow("enabled")
        val sortOrderIndex = cursor.getColumnIndexOrThrow("sortOrder")
        val createdAtIndex = cursor.getColumnIndexOrThrow("createdAt")

        // A null description becomes an empty string, and only a stored 1 reads as enabled; 0 or
        // any other number means disabled.
        return PricingPlan(
            id = cursor.getLong(idIndex),
            name = cursor.getString(nameIndex),
            durationDays = cursor.getInt(durationDaysIndex),
            price = cursor.getDouble(priceIndex),
            description = cursor.getString(descriptionIndex) ?: "",
            enabled = cursor.getInt(enabledIndex) == 1,
            sortOrder = cursor.getInt(sortOrderIndex),
            createdAt = cursor.getLong(createdAtIndex)
        )
    }

    fun getAllPlans(): List<PricingPlan> {
        val db = dbHelper.readableDatabase
        val plans = mutableListOf<PricingPlan>()
        // With the default plans, sortOrder 1 to 4 yields the 1, 7, 30 and 365 day plans in that
        // order; durationDays only decides between plans with equal sortOrder.
        val cursor = db.query(
            "pricing_plans",
            null,
            null,
            null,
            null,
            null,
            "sortOrder ASC, durationDays ASC"
        )
        while (cursor.moveToNext()) {
            plans.add(cursorToPlan(cursor))
        }
        cursor.close()
        return plans
    }

    fun getEnabledPlans(): List<PricingPlan> {
        val db = dbHelper.readableDatabase
        val plans = mutableListOf<PricingPlan>()
        // This matches the 1 that addPlan and updatePlan write for enabled plans. An empty list
        // comes back when no plan is enabled.
        val cursor = db.query(
            "pricing_plans",
            null,
            "enabled = ?",
            arrayOf("1"),
            null,
            null,
            "sortOrder ASC, durationDays ASC"
        )
        while (cursor.moveToNext()) {
            plans.add(cursorToPlan(cursor))
        }
        cursor.close()
        return plans
    }

    fun getPlanById(id: Long): PricingPlan? {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "pricing_plans",
            null,
            "id = ?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )
        var plan: PricingPlan? = null
        // Only the first matching row is read, and null is returned when no row has this id.
        if (cursor.moveToFirst()) {
            plan = cursorToPlan(cursor)
        }
        cursor.close()
        return plan
    }

    fun addPlan(plan: PricingPlan): Long {
        val db = dbHelper.writableDatabase
        // plan.id is not written, so the database picks the row id. insert returns that id, or -1
        // on failure.
        val values = ContentValues().apply {
            put("name", plan.name)
            put("durationDays", plan.durationDays)
            put("price", plan.price)
            put("description", plan.description)
            put("enabled", if (plan.enabled) 1 else 0)
            put("sortOrder", plan.sortOrder)
            put("createdAt", plan.createdAt)
        }
        return db.insert("pricing_plans", null, values)
    }

    fun updatePlan(plan: PricingPlan): Int {
        val db = dbHelper.writableDatabase
        // createdAt is left out, so an update keeps the original creation time. The result is 0
        // rows changed when plan.id matches nothing.
        val values = ContentValues().apply {
            put("name", plan.name)
            put("durationDays", plan.durationDays)
            put("price", plan.price)
            put("description", plan.description)
            put("enabled", if (plan.enabled) 1 else 0)
            put("sortOrder", plan.sortOrder)
        }
        return db.update(
            "pricing_plans",
            values,
            "id = ?",
            arrayOf(plan.id.toString())
        )
    }

    fun deletePlan(id: Long): Int {
        val db = dbHelper.writableDatabase
        // Returns the number of rows removed, which is 0 for an unknown id.
        return db.delete(
            "pricing_plans",
            "id = ?",
            arrayOf(id.toString())
        )
    }

    fun insertDefaultPlans() {
        // Any existing row, enabled or not, skips seeding, so the defaults are added again only
        // once the table is empty.
        val existingPlans = getAllPlans()
        if (existingPlans.isNotEmpty()) {
            return
        }

        // Fields not given here, such as id, enabled and createdAt, take PricingPlan's defaults.
        val defaultPlans = listOf(
            PricingPlan(name = "日卡", durationDays = 1, price = 1.0, description = "体验1天", sortOrder = 1),
            PricingPlan(name = "周卡", durationDays = 7, price = 5.0, description = "一周会员", sortOrder = 2),
            PricingPlan(name = "月卡", durationDays = 30, price = 30.0, description = "一个月会员", sortOrder = 3),
            PricingPlan(name = "年卡", durationDays = 365, price = 298.0, description = "一年会员", sortOrder = 4)
        )

        defaultPlans.forEach { plan ->
            addPlan(plan)
        }
    }
}
