/*
 * Sends an answer to one problem, built from the problem's Id field, the chosen option, the
 * current note text, an optional slip and the pin, and returns the server's reply.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun counterProblemAnswerResult(
    api: MediaApi,
    problem: JSONObject,
    selected: String,
    pin: String,
    note: MutableState<String>,
    slip: MutableState<ByteArray?>,
): JSONObject = api.answer(
    problem.mediaText("Id"),
    selected,
    note.value,
    // The slip is only sent along with a refund.
    slip.value.takeIf { selected == "Refund" },
    pin,
)
