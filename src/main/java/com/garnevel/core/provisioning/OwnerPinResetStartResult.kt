/*
 * Closed set of outcomes for starting an owner-PIN reset, matched exhaustively by callers; Sent
 * and Wait override toString to print only their flag and timing fields, keeping challengeId and
 * sentTo out of the string form.
 */
package com.garnevel.core.provisioning

/**
 * Result of starting an owner-PIN reset.
 */
sealed interface OwnerPinResetStartResult {
    class Sent(
        val challengeId: String,
        val sentTo: String,
        val resendAfterSec: Int,
        val triesLeft: Int?,
    ) : OwnerPinResetStartResult {
        override fun toString() = "Sent(resendAfterSec=$resendAfterSec)"
    }

    /**
     * Wait can still carry a challengeId, and sentTo defaults to empty when no recipient is given.
     */
    data class Wait(
        val tooMany: Boolean,
        val retryAfterSec: Int?,
        val challengeId: String? = null,
        val sentTo: String = "",
    ) : OwnerPinResetStartResult {
        override fun toString() = "Wait(tooMany=$tooMany, retryAfterSec=$retryAfterSec)"
    }
    data object NotSent : OwnerPinResetStartResult

    data object NoEmail : OwnerPinResetStartResult
    data object NotAvailable : OwnerPinResetStartResult
    data class Failed(val httpCode: Int?) : OwnerPinResetStartResult
}
