/*
 * Wraps one chat message's raw JSON and rereads it on each access, giving empty text for absent
 * fields and null for unparsable times. readByOther is true when ReadBy names any side other than
 * me.
 */
package com.garnevel.core.khaimedia

import java.time.Instant
import org.json.JSONObject

data class MediaMessage(
    val id: String,
    val raw: JSONObject,
) {
    val sender: String
        get() = raw.mediaText("Sender")
    val text: String
        get() = raw.mediaText("Text")
    val photoId: String
        get() = raw.mediaText("PhotoId")
    val quickReply: String
        get() = raw.mediaText("QuickReplyKey")
    val at: Instant?
        get() = mediaInstant(raw.mediaText("CreatedTimestamp"))

    fun readByOther(me: MediaSide): Boolean =
        raw.optJSONObject("ReadBy")?.keys()?.asSequence()?.any { it != me.name } == true
}
