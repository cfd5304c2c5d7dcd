/*
 * Groups the test tag strings for one keypad; two shared presets give the PIN pad and money pad
 * their own prefixes and names.
 */
package com.garnevel.core.designsystem.components

/** PIN veya para giriş tuş takımı tuşlarının test etiketleri. */
data class KioskKeypadTags(
    val digitPrefix: String,
    val dot: String,
    val clear: String,
    val backspace: String,
) {
    companion object {
        val pin = KioskKeypadTags(digitPrefix = "pin-", dot = "pin-dot", clear = "pin-clear", backspace = "pin-back")
        val money = KioskKeypadTags(digitPrefix = "num-", dot = "num-dot", clear = "num-clear", backspace = "num-del")
    }
}
