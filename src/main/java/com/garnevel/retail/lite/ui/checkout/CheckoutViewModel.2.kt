package com.garnevel.retail.lite.ui.checkout

/**
 * Adds one keypad key to a money string and allows at most two decimal places.
 */
fun appendCheckoutMoneyKey(current: String, key: String): String {
    return when (key) {
        "." -> {
            when {
                current.contains(".") -> current
                current.isEmpty() -> "0."
                else -> "$current."
            }
        }
        else -> {
            val decimalIndex = current.indexOf('.')
            val decimalDigits = if (decimalIndex >= 0) current.length - decimalIndex - 1 else 0
            when {
                // Once two decimals exist, further digits are ignored, e.g. "12.34" plus "5" stays
                // "12.34".
                decimalIndex >= 0 && decimalDigits >= 2 -> current
                // A lone "0" is replaced, so "0" plus "5" gives "5", not "05".
                current == "0" -> key
                else -> current + key
            }
        }
    }
}
