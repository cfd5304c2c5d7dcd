package com.garnevel.core.fnbui

/** What the alarm says with each cycle. */
enum class AlarmVoice(
    val key: String,
) {
    /**
     * Say nothing with each cycle.
     */
    Off("off"),

    /** Speak the order number. */
    Number("number"),

    /** Speak the items. */
    Items("items"),
}
