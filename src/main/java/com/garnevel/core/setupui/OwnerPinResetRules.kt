/*
 * Maps PIN reset input and provisioning results to screen decisions, keeping no state. Before a
 * finish call, cleanDigits trims typed text and missing checks it. afterStart and afterFinish then
 * turn each result into an OwnerPinResetStep: CodeSent with the challenge, Note naming the
 * message, fields to clear, resend and wait, or Changed on success.
 */
package com.garnevel.core.setupui

import com.garnevel.core.provisioning.OwnerPinResetFinishResult
import com.garnevel.core.provisioning.OwnerPinResetStartResult

/**
 * Pure helpers for owner PIN email-reset UI flow state.
 */
object OwnerPinResetRules {
    /**
     * Both the emailed code and the new PIN must be exactly this many ASCII digits.
     */
    const val LENGTH: Int = 6
    /**
     * Resend delay used when a non-blocking Wait result reuses a challenge but gives no retry
     * time.
     */
    const val DEFAULT_WAIT_SEC: Int = 60

    /**
     * Drops every character outside 0-9, then truncates, so "12a3-4567" becomes "123456"; short
     * input is never padded.
     */
    fun cleanDigits(input: String): String =
        input.filter { it in '0'..'9' }.take(LENGTH)

    /**
     * Returns null for 120 seconds or less, otherwise rounds up to whole minutes: 121 gives
     * (121+59)/60 = 3.
     */
    fun waitMinutes(seconds: Int): Int? = seconds.takeIf { it > 120 }?.let { (it + 59) / 60 }

    /**
     * Checks the code before the PIN, so when both are bad only CodeMissing is reported; empty
     * strings fail the length check, and null means both may be submitted.
     */
    fun missing(code: String, newPin: String): OwnerPinResetNote? = when {
        code.length != LENGTH || code.any { it !in '0'..'9' } -> OwnerPinResetNote.CodeMissing
        newPin.length != LENGTH || newPin.any { it !in '0'..'9' } -> OwnerPinResetNote.PinShort
        else -> null
    }

    fun afterStart(result: OwnerPinResetStartResult): OwnerPinResetStep = when (result) {
        is OwnerPinResetStartResult.Sent -> OwnerPinResetStep.CodeSent(
            result.challengeId,
            result.sentTo,
            result.resendAfterSec,
        )
        OwnerPinResetStartResult.NoEmail -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.NoEmail,
            clearCode = false,
            clearNewPin = false,
            resendNow = false,
            waitSec = null,
        )
        OwnerPinResetStartResult.NotAvailable -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.NotAvailable,
            clearCode = false,
            clearNewPin = false,
            resendNow = false,
            waitSec = null,
        )
        is OwnerPinResetStartResult.Wait -> {
            val id = result.challengeId
            // A throttled start, or one without a reusable challenge id, shows a wait note;
            // otherwise the screen continues as if a code had been sent.
            if (result.tooMany || id == null) {
                OwnerPinResetStep.Note(
                    note = OwnerPinResetNote.Wait(result.tooMany, result.retryAfterSec),
                    clearCode = false,
                    clearNewPin = false,
                    resendNow = false,
                    waitSec = result.retryAfterSec,
                )
            } else {
                OwnerPinResetStep.CodeSent(
                    id,
                    result.sentTo,
                    result.retryAfterSec ?: DEFAULT_WAIT_SEC,
                )
            }
        }
        // Delivery failures set resendNow so the screen can offer another send straight away.
        OwnerPinResetStartResult.NotSent -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.NotSent,
            clearCode = false,
            clearNewPin = false,
            resendNow = true,
            waitSec = null,
        )
        is OwnerPinResetStartResult.Failed -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.Failed,
            clearCode = false,
            clearNewPin = false,
            resendNow = true,
            waitSec = null,
        )
    }

    fun afterFinish(result: OwnerPinResetFinishResult): OwnerPinResetStep = when (result) {
        OwnerPinResetFinishResult.Done -> OwnerPinResetStep.Changed
        // A rejected PIN reuses the PinShort note and clears only the PIN field, keeping the
        // entered code.
        OwnerPinResetFinishResult.BadPin -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.PinShort,
            clearCode = false,
            clearNewPin = true,
            resendNow = false,
            waitSec = null,
        )
        OwnerPinResetFinishResult.PinWeak -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.PinWeak,
            clearCode = false,
            clearNewPin = true,
            resendNow = false,
            waitSec = null,
        )
        is OwnerPinResetFinishResult.WrongCode -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.WrongCode(result.triesLeft),
            clearCode = true,
            clearNewPin = false,
            resendNow = false,
            waitSec = null,
        )
        // An expired code clears the code field and asks for a resend, whereas a wrong code only
        // clears the field.
        OwnerPinResetFinishResult.Expired -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.Expired,
            clearCode = true,
            clearNewPin = false,
            resendNow = true,
            waitSec = null,
        )
        is OwnerPinResetFinishResult.TooMany -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.Wait(true, result.retryAfterSec),
            clearCode = false,
            clearNewPin = false,
            resendNow = false,
            waitSec = null,
        )
        // Unlike a failed start, an unavailable or failed finish never asks for a resend and keeps
        // every field.
        OwnerPinResetFinishResult.NotAvailable -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.NotAvailable,
            clearCode = false,
            clearNewPin = false,
            resendNow = false,
            waitSec = null,
        )
        is OwnerPinResetFinishResult.Failed -> OwnerPinResetStep.Note(
            note = OwnerPinResetNote.Failed,
            clearCode = false,
            clearNewPin = false,
            resendNow = false,
            waitSec = null,
        )
    }
}
