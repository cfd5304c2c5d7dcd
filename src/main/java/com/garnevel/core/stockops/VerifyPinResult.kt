package com.garnevel.core.stockops

/**
 * Outcome of a PIN verification. [lockedOut] indicates account lockout;
 * failures carry [error].
 */
data class VerifyPinResult(
    val success: Boolean,
    val lockedOut: Boolean,
    val error: String?,
    val employee: VerifiedEmployee?,
)
