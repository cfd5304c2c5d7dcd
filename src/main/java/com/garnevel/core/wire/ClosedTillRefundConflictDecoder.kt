/*
 * Turns a closed-till refund conflict body into a ClosedTillRefundConflict, choosing JSON or
 * MessagePack from its first non-whitespace byte. Each format's reader collects top-level string
 * fields into a map with lowercased keys, and conflictFromFields builds the result from that map.
 * Exceptions are caught at the entry point, so bad or truncated input returns null instead of
 * throwing.
 */
package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import org.msgpack.value.ValueType
import java.util.Locale

private val conflictMapper = ObjectMapper()

/** Decode a conflict body sent as JSON or MessagePack; null when it can't be read. */
fun decodeClosedTillRefundConflict(bytes: ByteArray): ClosedTillRefundConflict? {
    if (bytes.isEmpty()) return null
    return runCatching {
        // The first non-whitespace byte picks the format; all-whitespace input fails and yields null.
        if (bytes.first { !it.toInt().toChar().isWhitespace() }.toInt().toChar() == '{') {
            decodeConflictJson(bytes)
        } else {
            decodeConflictMsgpack(bytes)
        }
    }.getOrNull()
}

private fun decodeConflictJson(bytes: ByteArray): ClosedTillRefundConflict? {
    val node: JsonNode = conflictMapper.readTree(bytes) ?: return null
    val fields = buildMap {
        // Only scalar nodes are kept, so nested objects or arrays are dropped. Numbers and
        // booleans become their text, and a JSON null becomes "" through the default. Keys that
        // differ only in case collapse, and the later one wins.
        node.fields().forEach { (name, value) -> if (value.isValueNode) put(name.lowercase(), value.asText("")) }
    }
    return conflictFromFields(fields)
}

private fun decodeConflictMsgpack(bytes: ByteArray): ClosedTillRefundConflict? {
    MessagePack.newDefaultUnpacker(bytes).use { u ->
        if (!u.hasNext() || u.nextFormat.valueType != ValueType.MAP) return null
        val count = u.unpackMapHeader()
        val fields = buildMap {
            repeat(count) {
                if (u.nextFormat.valueType != ValueType.STRING) {
                    // Skips both the non-string key and its value so the unpacker stays aligned on
                    // the next pair.
                    u.skipValue(); u.skipValue()
                    return@repeat
                }
                val key = u.unpackString().lowercase()
                when (u.nextFormat.valueType) {
                    ValueType.STRING -> put(key, u.unpackString())
                    else -> u.skipValue()
                }
            }
        }
        return conflictFromFields(fields)
    }
}

private fun conflictFromFields(fields: Map<String, String>): ClosedTillRefundConflict? {
    // "error" is the only required field, so a body without it yields null; the other two fields
    // fall back to "".
    val error = fields["error"] ?: return null
    return ClosedTillRefundConflict(
        error = error,
        returnedReceiptNo = fields["returnedreceiptno"] ?: "",
        message = fields["message"] ?: "",
    )
}
