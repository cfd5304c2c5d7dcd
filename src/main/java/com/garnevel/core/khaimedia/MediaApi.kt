package com.garnevel.core.khaimedia

import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON null reads as empty rather than the text "null" that optString gives.
 */
internal fun JSONObject.mediaText(key: String): String = if (isNull(key)) "" else optString(key)

internal fun JSONObject.mediaRows(key: String): List<JSONObject> = optJSONArray(key)?.mediaRows() ?: emptyList()

internal fun JSONArray.mediaRows(): List<JSONObject> =
    (0 until length()).mapNotNull(::optJSONObject)

internal fun JSONObject.mediaIds(key: String): List<String> {
    val rows = optJSONArray(key) ?: return emptyList()
    // Blank entries are skipped, so the list never holds empty ids.
    return (0 until rows.length()).mapNotNull { rows.optString(it).takeIf(String::isNotBlank) }
}

/**
 * Text that does not parse, including text with no offset, gives null instead of throwing.
 */
internal fun mediaInstant(value: String): Instant? =
    runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()

/**
 * On a shared id the incoming copy wins; the result is sorted by time, then id, with null times
 * first.
 */
internal fun mergeMessages(stored: List<MediaMessage>, incoming: List<MediaMessage>): List<MediaMessage> =
    (stored + incoming).associateBy(MediaMessage::id).values.sortedWith(compareBy(MediaMessage::at, MediaMessage::id))

internal fun mediaClientId(): String = UUID.randomUUID().toString()
