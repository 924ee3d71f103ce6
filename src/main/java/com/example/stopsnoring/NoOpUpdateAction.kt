/*
 * An update action that does nothing, for callers that need a () -> Unit.
 */
package com.example.stopsnoring

object NoOpUpdateAction : () -> Unit {
    override fun invoke() {}
}
