package com.garnevel.core.fnbui

/**
 * Loudness of the alarm, with its volume in percent.
 */
enum class AlarmLevel(
    val key: String,
    val percent: Int,
) {
    /**
     * Percent falls in declaration order, from 100 down to 25.
     */
    Loud("loud", 100),
    Medium("medium", 60),
    Quiet("quiet", 25),
}
