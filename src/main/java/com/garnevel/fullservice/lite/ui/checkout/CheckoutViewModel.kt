package com.garnevel.fullservice.lite.ui.checkout

/**
 * Pure transition for the calculator pad's keys.
 *
 * Digits are appended at the end; a lone "0" is replaced by the first digit typed.
 */
fun appendCheckoutMoneyKey(current: String, key: String): String =
    when (key) {
        "." -> when {
            "." in current -> current   // one decimal point, ever
            // A leading point becomes "0." so the text always starts with a digit.
            current.isEmpty() -> "0."
            else -> "$current."
        }
        else -> {
            // Never exceed two decimal places.
            val dot = current.indexOf('.')
            // Two decimals already typed, e.g. "12.34" (5 - 2 = 3): the key is dropped.
            if (dot >= 0 && current.length - dot > 2) current else
                if (current == "0") key else current + key
        }
    }
