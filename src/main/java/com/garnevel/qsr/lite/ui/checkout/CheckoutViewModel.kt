package com.garnevel.qsr.lite.ui.checkout

/**
 * Applies one keypad keystroke to the checkout cash amount. Bare digits strip a
 * leading zero; the decimal point allows at most two fraction digits and seeds
 * "0." when typed on an empty field.
 */
fun appendCheckoutMoneyKey(
    current: String,
    key: String,
): String =
    when (key) {
        "." ->
            when {
                "." in current -> current
                current.isEmpty() -> "0."
                else -> "$current."
            }
        else -> {
            val dot = current.indexOf('.')
            when {
                // length - dot counts the dot plus fraction digits: "12.3" gives 2, so "12.34" is
                // accepted; "12.34" gives 3, so further digits are ignored.
                dot < 0 || current.length - dot <= 2 ->
                    if (current == "0") key else current + key
                else -> current
            }
        }
    }
