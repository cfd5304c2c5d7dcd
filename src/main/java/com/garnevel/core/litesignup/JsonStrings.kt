package com.garnevel.core.litesignup

import org.json.JSONArray

/** The array's entries as text, in order; null and blank entries are left out. */
internal fun JSONArray.strings(): List<String> =
    (0 until length()).mapNotNull { i -> if (isNull(i)) null else optString(i).takeIf { it.isNotBlank() } }
