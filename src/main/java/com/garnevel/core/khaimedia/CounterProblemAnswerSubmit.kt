/*
 * Runs one answer submission for a problem. It marks the form busy, sends the answer, and then
 * sorts the outcome. A failure becomes either a specific refusal message or a generic failure
 * flag. A successful reply is handed to the callback.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun counterProblemAnswerSubmit(
    selected: String,
    answered: (JSONObject) -> Unit,
    busy: MutableState<Boolean>,
    api: MediaApi,
    problem: JSONObject,
    pin: String,
    note: MutableState<String>,
    slip: MutableState<ByteArray?>,
    missing: MutableState<Int?>,
    pinRequired: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // Busy is cleared in finally, so it resets even if the call throws or the coroutine is
    // cancelled.
    busy.value = true
    try {
        val result = mediaAttempt {
            counterProblemAnswerResult(
                api = api,
                problem = problem,
                selected = selected,
                pin = pin,
                note = note,
                slip = slip,
            )
        }
        // Only a MediaFailure carries a reason; success and any other exception give null.
        val reason = result.exceptionOrNull()?.let { (it as? MediaFailure)?.reason }
        // Cleared first so a message from an earlier attempt does not linger; only a Credit answer
        // can set it again.
        missing.value = null
        if (selected == "Credit") {
            missing.value = goodwillRefusalResource(reason)
            // Once set here, pinRequired stays true, since this function never sets it back to
            // false.
            if (reason == "GoodwillPermissionRequired") {
                pinRequired.value = true
            }
        }
        // A generic failure is shown only when no specific refusal message applies.
        failed.value = result.isFailure && missing.value == null
        if (result.isSuccess) answered(result.getOrThrow())
    } finally {
        busy.value = false
    }
}
