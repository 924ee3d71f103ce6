package com.example.stopsnoring.data

// VIP状态
data class VipStatus(
    val isVip: Boolean,        // 是否是会员
    val vipExpireDate: Long    // VIP过期时间戳
)
