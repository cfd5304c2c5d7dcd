package com.garnevel.core.posui.receipts

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** A day-range a receipt list is scoped to: a [preset] or a [customFrom]..[customTo] span. */
data class ReceiptDateFilter(
    val preset: ReceiptDatePreset = ReceiptDatePreset.Today,
    val customFrom: LocalDate? = null,
    val customTo: LocalDate? = null,
) {
    /** The inclusive day-range this filter selects, evaluated against [today]. */
    fun resolve(today: LocalDate): ClosedRange<LocalDate> = when (preset) {
        // Ranges are inclusive at both ends, so a single day is today..today.
        ReceiptDatePreset.Today -> today..today
        ReceiptDatePreset.Yesterday -> today.minusDays(1).let { it..it }
        // Monday-start week.
        ReceiptDatePreset.ThisWeek ->
            today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) ..
                today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        // lastDayOfMonth follows each month's length, including a leap-year February.
        ReceiptDatePreset.ThisMonth ->
            today.withDayOfMonth(1) .. today.with(TemporalAdjusters.lastDayOfMonth())
        ReceiptDatePreset.Custom -> {
            val from = customFrom
            val to = customTo
            when {
                from == null || to == null -> today..today     // incomplete picker → today
                // Swapped rather than used as is, because a reversed ClosedRange is empty and
                // would select nothing.
                to < from -> to..from                          // tolerate a reversed range
                else -> from..to
            }
        }
    }
}
