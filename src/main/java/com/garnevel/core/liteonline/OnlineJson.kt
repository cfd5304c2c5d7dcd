package com.garnevel.core.liteonline

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/** The string under [key], or "" when absent or explicitly null.
    [JSONObject.optString] would spell an explicit null as "null". */
internal fun JSONObject.text(key: String): String =
    if (isNull(key)) "" else optString(key, "")

/** The string under [key], or null when absent, null, or blank. */
internal fun JSONObject.textOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/** The exact decimal under [key], or null when absent, null, or not a number. */
internal fun JSONObject.decimalOrNull(key: String): BigDecimal? =
    if (!has(key) || isNull(key)) null else runCatching { BigDecimal(get(key).toString()) }.getOrNull()

/**
 * Entries that are not objects are skipped, so the list can be shorter than length().
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
