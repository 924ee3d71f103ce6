/*
 * One admin account row, whose password field holds the stored salt:hash string.
 */
package com.example.stopsnoring.data

data class Admin(
    val id: Long,
    val username: String,
    val password: String,
    val createdAt: Long
)
