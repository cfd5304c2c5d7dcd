package com.garnevel.core.fnbui

/**
 * What the alarm is doing at one moment.
 */
data class OrderAlarmSnapshot(
    val waiting: List<AlarmEntry> = emptyList(),
    val phase: AlarmPhase = AlarmPhase.Idle,
    /** Non-null while a snooze is in effect. */
    val snoozeUntilMs: Long? = null,
    /** When the next timer-driven sequence fires, if one is scheduled. */
    val nextRingAtMs: Long? = null,
)
