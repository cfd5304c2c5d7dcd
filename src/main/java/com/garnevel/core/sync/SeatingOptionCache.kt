package com.garnevel.core.sync

import com.garnevel.core.model.SeatingOption
import com.garnevel.core.wire.JsonCodec

/**
 * The cached seating-option list, as a pure reader/writer over two seams (`read`/`write`).
 */
class SeatingOptionCache(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    /** The cached options, or an empty list when nothing is cached / the payload is malformed. */
    fun all(): List<SeatingOption> = decode(read())

    /**
     * Replace the cache with an OData page's `{"value":[...]}` payload. [raw] that decodes to no
     * options leaves the cache untouched; returns the option count.
     */
    fun replaceRaw(raw: String?): Int {
        val options = decode(raw)
        if (options.isEmpty()) return 0
        // Non-null here: decode returns an empty list for a null or blank raw, so that case has
        // already returned.
        write(raw!!)
        return options.size
    }

    /** Parse an OData page payload OR a bare array, decoding each entry independently. */
    private fun decode(raw: String?): List<SeatingOption> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val root = JsonCodec.mapper.readTree(raw)
            val arr = if (root.has("value")) root.get("value") else root
            if (arr == null || !arr.isArray) return@runCatching emptyList()
            // Entries that fail to decode are dropped one by one, so a single bad row doesn't
            // empty the whole list.
            arr.mapNotNull { node ->
                runCatching { JsonCodec.decodeSeatingOption(JsonCodec.mapper.writeValueAsString(node)) }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }
}
