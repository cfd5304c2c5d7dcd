package com.garnevel.coffee.lite.ui.checkout

/**
 * Append one number-pad digit to the cash-tendered string. Treats the text as money: a lone `.`
 * first becomes `0.`, a second `.` is ignored, and at most 2 decimal places are accepted.
 */
internal fun appendCheckoutMoneyKey(current: String, key: String): String {
    if (key == ".") {
        if ("." in current) return current                            // only one decimal point
        return if (current.isEmpty()) "0." else "$current."
    }
    val dot = current.indexOf('.')
    // For "12.34" the dot is at 2, so 5 − 2 = 3 and a third decimal is refused.
    if (dot >= 0 && current.length - dot > 2) return current          // max 2 decimal places
    // "0" then "5" gives "5", while "0." keeps its zero.
    return if (current == "0") key else current + key                 // "0" → digit (no leading zero)
}
