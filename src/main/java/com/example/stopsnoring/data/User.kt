/*
 * Holds one user account: login details, nickname, VIP flag, VIP expiry and creation time.
 */
package com.example.stopsnoring.data

data class User(
    val id: String,
    val phone: String,
    val password: String,
    val nickname: String,
    val isVip: Boolean = false,
    val vipExpireDate: Long = 0L,      // VIP过期时间戳
    val createdAt: Long = System.currentTimeMillis()
)
