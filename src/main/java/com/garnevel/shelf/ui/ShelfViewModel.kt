package com.garnevel.shelf.ui

/** Applies a keypad key: backspace, clear, or append a digit up to 4 digits (a lone "0" is replaced). */
fun keypad(current: String, key: String): String = when {
    key == "del" -> current.dropLast(1)
    key == "clear" -> ""
    // Other keys and a fifth digit are ignored; "0" then "5" gives "5".
    key.length == 1 && key[0].isDigit() && current.length < 4 ->
        if (current == "0") key else current + key
    else -> current
}
