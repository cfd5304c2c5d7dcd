package com.garnevel.core.fnbui

/**
 * What one alarm cycle announces: the new [arrivals] and the orders still [waiting].
 */
data class AlarmRing(
    /** Newly seen this cycle. */
    val arrivals: List<AlarmOrder>,
    /** Every order the staff have not dealt with yet. */
    val waiting: List<AlarmOrder>,
)
