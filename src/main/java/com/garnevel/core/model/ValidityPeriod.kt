package com.garnevel.core.model

import java.time.DayOfWeek
import java.time.LocalTime

/**
 * A day-and-time window during which a rule applies. Every field is optional.
 */
data class ValidityPeriod(
    val days: List<DayOfWeek> = emptyList(),
    val timeStarts: LocalTime? = null,
    val timeEnds: LocalTime? = null,
)
