/*
 * Result of a print attempt: success, or failure with a message and optional cause.
 */
package com.garnevel.core.hardware

sealed interface PrintOutcome {
    data object Printed : PrintOutcome
    data class Failed(val reason: String, val cause: Throwable? = null) : PrintOutcome
}
