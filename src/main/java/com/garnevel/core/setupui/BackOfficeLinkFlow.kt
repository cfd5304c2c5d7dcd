package com.garnevel.core.setupui

import com.garnevel.core.provisioning.BackOfficeLinkClient
import com.garnevel.core.provisioning.BackOfficeLinkResult
import com.garnevel.core.provisioning.BackOfficeLinkTarget

/**
 * Pure-logic model of the back-office PIN flow. The UI states live in
 * [BackOfficeStep] / [BackOfficePinError].
 *
 * Sequence:
 *  1. [start] asks the client whether a PIN can be used.
 *     - `true`  → [BackOfficeStep.AskPin] (pinpad shown)
 *     - `false` → [BackOfficeStep.Open] plain link
 *     - error   → [BackOfficeStep.Open] plain link + fallbackNotice
 *  2. [submit] mints; the result maps onto the next step via [afterMint].
 */
class BackOfficeLinkFlow(
    private val client: BackOfficeLinkClient = BackOfficeLinkClient(),
) {

    suspend fun start(target: BackOfficeLinkTarget): BackOfficeStep =
        afterAvailable(target, client.available(target.baseUrl, target.token))

    suspend fun submit(target: BackOfficeLinkTarget, pin: String): BackOfficeStep =
        afterMint(target, client.mint(target.baseUrl, target.token, pin, target.returnPath))

    companion object {
        // Both cleanPin and canSubmit depend on this length. For example, "12a34567" cleans to
        // "123456".
        const val PIN_LENGTH = 6

        /** Pinpad entry sanitizer: digits only, hard 6-digit cap. */
        fun cleanPin(input: String): String = input.filter { it in '0'..'9' }.take(PIN_LENGTH)

        /** Submit is enabled only once 6 digits are entered and no request is in flight. */
        fun canSubmit(pin: String, busy: Boolean): Boolean =
            !busy && pin.length == PIN_LENGTH && pin.all { it in '0'..'9' }

        // A failed availability check still opens the plain URL, flagged with fallbackNotice
        // rather than blocking.
        fun afterAvailable(
            target: BackOfficeLinkTarget,
            available: Result<Boolean>,
        ): BackOfficeStep = available.fold(
            onSuccess = { if (it) BackOfficeStep.AskPin else BackOfficeStep.Open(target.plainUrl, false) },
            onFailure = { BackOfficeStep.Open(target.plainUrl, true) },
        )

        fun afterMint(target: BackOfficeLinkTarget, result: BackOfficeLinkResult): BackOfficeStep =
            when (result) {
                is BackOfficeLinkResult.Ok -> BackOfficeStep.Open(result.url, false)
                // A wrong PIN clears the entry for a fresh attempt, while a lockout keeps it.
                BackOfficeLinkResult.WrongPin ->
                    BackOfficeStep.PinError(BackOfficePinError.WrongPin, clearPin = true)
                is BackOfficeLinkResult.TooMany ->
                    BackOfficeStep.PinError(BackOfficePinError.TooMany, clearPin = false)
                // NotAvailable matches a false precheck and opens the plain link without a notice.
                // Failed matches a precheck error and sets the notice.
                BackOfficeLinkResult.NotAvailable ->
                    BackOfficeStep.Open(target.plainUrl, false)
                is BackOfficeLinkResult.Failed ->
                    BackOfficeStep.Open(target.plainUrl, true)
            }
    }
}
