/*
 * Closed set of outcomes for confirming an owner-PIN reset, so callers can match exhaustively with
 * when; some cases carry a nullable tries count, wait time or HTTP status.
 */
package com.garnevel.core.provisioning

/**
 * Result of confirming a reset.
 */
sealed interface OwnerPinResetFinishResult {
    data object Done : OwnerPinResetFinishResult
    data object BadPin : OwnerPinResetFinishResult {
        override fun toString() = ""
    }
    data object PinWeak : OwnerPinResetFinishResult
    data class WrongCode(val triesLeft: Int?) : OwnerPinResetFinishResult
    data object Expired : OwnerPinResetFinishResult
    data class TooMany(val retryAfterSec: Int?) : OwnerPinResetFinishResult
    data object NotAvailable : OwnerPinResetFinishResult
    data class Failed(val httpCode: Int?) : OwnerPinResetFinishResult
}
