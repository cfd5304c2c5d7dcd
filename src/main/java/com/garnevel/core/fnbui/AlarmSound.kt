package com.garnevel.core.fnbui

/**
 * A single alarm tone.
 */
enum class AlarmSound(
    val key: String,
) {
    /**
     * Each key is spelled exactly like its constant name.
     */
    Bell("Bell"),
    KitchenBell("KitchenBell"),
    Siren("Siren"),
    Chime("Chime"),
}
