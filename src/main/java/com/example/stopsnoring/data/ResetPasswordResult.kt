/*
 * Pairs a password reset's success flag with a message string.
 */
package com.example.stopsnoring.data

data class ResetPasswordResult(
    val success: Boolean,
    val message: String
)
