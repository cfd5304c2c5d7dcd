package com.garnevel.service.lite.ui.checkout

/**
 * Appends a digit (or ".") to a money keypad string: one decimal point max and at most 2
 * decimal places, and a lone "0" is replaced by the next digit.
 */
fun appendCheckoutMoneyKey(current: String, key: String): String = when {
    key == "." -> if ("." in current) current else if (current.isEmpty()) "0." else "$current."
    // 2 decimal places max
    "." in current && current.substringAfter(".").length >= 2 -> current
    // Checked after the "." case, so "0" then "." gives "0." while "0" then "5" gives "5".
    current == "0" -> key
    else -> current + key
}
