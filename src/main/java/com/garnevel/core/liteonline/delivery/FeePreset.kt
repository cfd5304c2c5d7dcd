package com.garnevel.core.liteonline.delivery

/** The fee-preset names a tariff can carry. */
enum class FeePreset {
    Standard, Cheaper, Flat, Custom;

    companion object {
        /** A preset word as a preset (case-insensitive, trimmed), or [Custom] for anything unknown. */
        fun of(text: String?): FeePreset {
            val word = text?.trim()
            return entries.firstOrNull { it.name.equals(word, ignoreCase = true) } ?: Custom
        }
    }
}
