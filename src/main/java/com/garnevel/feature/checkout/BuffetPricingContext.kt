package com.garnevel.feature.checkout

import java.time.LocalDate
import java.time.LocalTime

/** The resolved dimensions of "now" that select which buffet price applies. */
data class BuffetPricingContext(
    val dayType: String,
    val timeSlot: String,
    /** The calendar date resolved. */
    val date: LocalDate,
    /** The time of day resolved. */
    val currentTime: LocalTime,
)
