/*
 * Carries a success flag together with a text message, both read-only.
 */
package com.example.stopsnoring.data

data class FeedbackResult(val success: Boolean, val message: String)
