/*
 * Reads an order's media state from its raw JSON on each access. Media counts as deleted when
 * MediaDeleted is true or ForgottenAt is set, and the chat counts as deleted also when
 * Chat.Deleted is true. Unread totals fall back to 0 when Chat is absent. A problem is open when
 * ClosedAt is empty and its status is neither Closed nor Settled.
 */
package com.garnevel.core.khaimedia

import java.time.Instant
import org.json.JSONObject

data class OrderMedia(
    val raw: JSONObject,
) {
    val deleted: Boolean
        get() = raw.optBoolean("MediaDeleted") || raw.mediaText("ForgottenAt").isNotEmpty()
    val chatDeleted: Boolean
        get() = deleted || raw.optJSONObject("Chat")?.optBoolean("Deleted") == true
    val held: Boolean
        get() = raw.optBoolean("MediaHeld")
    val deletesAt: Instant?
        get() = mediaInstant(raw.mediaText("MediaDeletesAt"))
    val unread: Int
        get() = raw.optJSONObject("Chat")?.optInt("Unread") ?: 0

    fun unread(thread: MediaThread): Int =
        raw.optJSONObject("Chat")?.optJSONObject("Threads")?.optInt(thread.name) ?: 0

    val proof: JSONObject?
        get() = raw.optJSONObject("Proof")
    val problems: List<JSONObject>
        get() = raw.mediaRows("Problems")
    val late: List<JSONObject>
        get() = raw.mediaRows("Late")
    val hasOpenProblem: Boolean
        get() = problems.any { it.mediaText("ClosedAt").isEmpty() && it.mediaText("Status") !in setOf("Closed", "Settled") }
}
