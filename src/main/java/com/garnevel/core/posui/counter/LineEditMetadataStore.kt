/*
 * Keeps, per ticket, one JSON object in private SharedPreferences that maps each line item id to
 * its percent, its variance ids and a content fingerprint. save writes the whole object for a
 * ticket, and load reads it back for the ticket's current lines. load returns an entry only when
 * the line's freshly computed fingerprint equals the stored one, so a line edited since saving
 * gets nothing. Both sides share one fingerprint function, so any change to its format makes every
 * earlier save stop matching.
 */
package com.garnevel.core.posui.counter

import android.content.Context
import android.content.SharedPreferences
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.LineItem
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Remembers edit-merge line metadata per ticket, keyed by line item id.
 *
 * Each saved line carries a content fingerprint. On load, metadata is
 * returned only for lines whose current fingerprint matches the saved one;
 * any line whose content differs gets no entry.
 */
class LineEditMetadataStore(context: Context) {
    private val prefs =
        context.getSharedPreferences("lite_line_edit_metadata", Context.MODE_PRIVATE)

    fun save(
        ticketId: UUID,
        entries: List<Pair<LineItem, LineEditMetadata>>,
    ) {
        val json = JSONObject()
        for ((item, meta) in entries) {
            json.put(
                item.lineItemId.toString(),
                JSONObject()
                    .put("fingerprint", fingerprint(item))
                    .apply {
                        // A null percent is left out. On load, optString gives "" for the missing
                        // key, and toBigDecimalOrNull turns that back into null.
                        meta.percent?.let { put("percent", it.toPlainString()) }
                        put("variances", JSONArray(meta.varianceIds.map { it.toString() }))
                    },
            )
        }
        // Replaces the ticket's earlier value as a whole, so lines missing from entries are
        // forgotten. apply() writes in the background.
        prefs.edit().putString(ticketId.toString(), json.toString()).apply()
    }

    fun load(
        ticketId: UUID,
        items: List<LineItem>,
    ): Map<UUID, LineEditMetadata> {
        // A missing or unparsable value gives an empty map instead of an error.
        val raw = prefs.getString(ticketId.toString(), null) ?: return emptyMap()
        val json =
            try {
                JSONObject(raw)
            } catch (_: JSONException) {
                return emptyMap()
            }
        return buildMap {
            for (item in items) {
                val stored = json.optJSONObject(item.lineItemId.toString()) ?: continue
                // A missing fingerprint reads as "". A built fingerprint always holds at least
                // three '|', so the two never match.
                if (stored.optString("fingerprint") != fingerprint(item)) continue
                val variances =
                    stored.optJSONArray("variances") ?: JSONArray()
                val ids =
                    buildList {
                        for (i in 0 until variances.length()) {
                            val id =
                                try {
                                    // Ids that don't parse are skipped one by one, and the rest
                                    // are kept.
                                    UUID.fromString(variances.optString(i))
                                } catch (_: IllegalArgumentException) {
                                    null
                                }
                            if (id != null) add(id)
                        }
                    }
                put(
                    item.lineItemId,
                    LineEditMetadata(
                        percent = stored.optString("percent").toBigDecimalOrNull(),
                        varianceIds = ids,
                    ),
                )
            }
        }
    }

    /**
     * Trailing zeros are stripped so that a change of scale alone still matches. For example,
     * product P with quantity 1.000, price 2.50 and discount 0 gives "P|1|2.5|0". Each variance
     * code then adds "|code", and each add-on adds "|id:qty:price", in list order.
     */
    private fun fingerprint(item: LineItem): String =
        buildString {
            append(item.productId).append('|')
            append(item.quantity.stripTrailingZeros().toPlainString()).append('|')
            append(item.unitPrice.stripTrailingZeros().toPlainString()).append('|')
            append(item.discount.stripTrailingZeros().toPlainString())
            item.varianceCodes.forEach { append('|').append(it) }
            item.addOnItems.forEach {
                append('|').append(it.addOnId).append(':')
                append(it.quantity.stripTrailingZeros().toPlainString()).append(':')
                append(it.unitPrice.stripTrailingZeros().toPlainString())
            }
        }
}
