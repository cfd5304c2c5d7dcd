package com.garnevel.core.fnbui

/** How long the alarm keeps ringing. */
enum class AlarmDuration(
    val key: String,
) {
    /** Keep ringing until acknowledged. */
    UntilAcknowledged("until"),

    /** Ring for three minutes. */
    ThreeMinutes("min3"),

    /** Ring a single time. */
    Once("once"),
}
