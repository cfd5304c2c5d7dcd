package com.garnevel.core.setupui

/**
 * Mutation plan after an owner PIN reset API result.
 */
sealed interface OwnerPinResetStep {
    class CodeSent(
        val challengeId: String,
        val sentTo: String,
        val resendAfterSec: Int,
    ) : OwnerPinResetStep {
        // Leaves the challenge id and the recipient address out of the text form.
        override fun toString(): String = "CodeSent(resendAfterSec=$resendAfterSec)"
    }

    /**
     * The flags tell the caller which inputs to clear, whether to offer a resend at once, and an
     * optional wait. All default to off.
     */
    data class Note(
        val note: OwnerPinResetNote,
        val clearCode: Boolean = false,
        val clearNewPin: Boolean = false,
        val resendNow: Boolean = false,
        val waitSec: Int? = null,
    ) : OwnerPinResetStep

    data object Changed : OwnerPinResetStep
}
