package com.garnevel.core.liteonline.delivery

/** The three free-delivery rules the tariff can carry. */
enum class FreeMode {
    Off, Above, FirstOrder;

    companion object {
        /** A mode word as a mode (case-insensitive, trimmed), or [Off] for anything we don't know. */
        fun of(text: String?): FreeMode {
            val word = text?.trim()
            return entries.firstOrNull { it.name.equals(word, ignoreCase = true) } ?: Off
        }
    }
}
