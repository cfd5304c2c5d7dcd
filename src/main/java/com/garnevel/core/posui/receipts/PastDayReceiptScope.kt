package com.garnevel.core.posui.receipts

import com.garnevel.core.model.Receipt
import java.time.LocalDate
import java.util.UUID

/**
 * Whether a receipt list shows receipts across a date window or only the current cash
 * drawer session, and the date filter offered for reading a past day.
 */
object PastDayReceiptScope {

    /**
     * Filters [loaded] to the set the receipt screen displays: the receipts within
     * [filter]'s date window when [allowPastDays] is true; otherwise only those of the
     * current [currentTillId], regardless of [filter].
     */
    fun visible(
        loaded: List<Receipt>,
        allowPastDays: Boolean,
        currentTillId: UUID,
        filter: ReceiptDateFilter = ReceiptDateFilter(),
        today: LocalDate = LocalDate.now(),
    ): List<Receipt> {
        // The till is ignored here, so receipts from every till within the window appear.
        if (allowPastDays) {
            val range = filter.resolve(today)
            // Both ends of the resolved range are inclusive.
            return loaded.filter { it.date in range }
        }
        // The date is ignored here, so a till session that spans midnight shows receipts from both
        // days.
        return loaded.filter { it.tillId == currentTillId }
    }

    /**
     * What the history screen should show the first time it opens: a custom filter for
     * exactly [date] when it is a day other than [today], otherwise the default filter.
     */
    fun openingFilter(
        date: LocalDate?,
        today: LocalDate,
    ): ReceiptDateFilter =
        if (date != null && date != today) ReceiptDateFilter(ReceiptDatePreset.Custom, date, date)
        else ReceiptDateFilter()

    /**
     * Which period presets the date-filter row offers: every [ReceiptDatePreset] in its
     * own order when past days may be read, none otherwise.
     */
    fun presets(allowPastDays: Boolean): List<ReceiptDatePreset> =
        if (allowPastDays) ReceiptDatePreset.entries.toList() else emptyList()

    /**
     * Whether [filter] selects anything other than exactly [today].
     */
    fun isReadingPastDay(filter: ReceiptDateFilter, today: LocalDate): Boolean =
        filter.resolve(today) != (today..today)
}
