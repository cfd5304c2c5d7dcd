package com.garnevel.quickreceive.ui

import java.time.LocalDate

/** A received-date window of [days] days ending today; [All] has no window. */
enum class DeliveryDateRange(val days: Long?) {
    Today(1L), Week(7L), Month(30L), All(null);

    /**
     * The window includes today. Week starts six days back, Today starts today, and All returns
     * null.
     */
    fun from(today: LocalDate): LocalDate? = days?.let { today.minusDays(it - 1) }
}
