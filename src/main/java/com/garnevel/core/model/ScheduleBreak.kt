/*
 * Holds one break within a day: start and end times plus an optional note.
 */
package com.garnevel.core.model

import java.time.LocalTime

data class ScheduleBreak(
    val start: LocalTime,
    val end: LocalTime,
    val note: String? = null,
)
