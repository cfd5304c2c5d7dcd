package com.garnevel.mixedrice.lite.ui.checkout

/**
 * Append a digit/`.` key to the checkout keypad buffer:
 *  - at most **one** `.`, and at most two digits after it; further keys are ignored;
 *  - a `.` on an empty buffer gives "0.";
 *  - a lone `0` is **replaced** by the next digit.
 * Anything invalid leaves the buffer unchanged.
 */
internal fun appendCheckoutMoneyKey(current: String, key: String): String =
    if (key == ".") {
        if (current.contains(".")) current else if (current.isEmpty()) "0." else "$current."
    } else {
        val dot = current.indexOf('.')
        // The count includes the dot: "1.2" gives 2 and still takes a digit, "1.23" gives 3 and
        // refuses one.
        val fractionLength = if (dot >= 0) current.length - dot else 0
        if (fractionLength > 2) current else if (current == "0") key else current + key
    }
