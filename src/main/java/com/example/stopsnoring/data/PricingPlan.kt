package com.example.stopsnoring.data

/**
 * VIP 定价方案
 */
data class PricingPlan(
    val id: Long = 0,
    val name: String,
    val durationDays: Int,
    val price: Double,
    val originalPrice: Double? = null,  // 原价（划线价）
    val description: String = "",
    val enabled: Boolean = true,        // 是否上架
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
