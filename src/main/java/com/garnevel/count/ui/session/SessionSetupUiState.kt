package com.garnevel.count.ui.session

import com.garnevel.count.domain.CountMode
import com.garnevel.count.domain.StockTakeInProgress

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * UI state for the start-count flow. Closing date defaults to the most
 * recent month-end so the common case (counting as of the last of the
 * month) is a single tap.
 */
data class SessionSetupUiState(
    val closingDate: LocalDate = mostRecentMonthEnd(LocalDate.now()),
    val countedAt: OffsetDateTime = OffsetDateTime.now(),
    val employeeName: String = "",
    val employeeId: UUID? = null,
    val locations: List<String> = emptyList(),
    val location: String = "",
    val note: String = "",
    val busy: Boolean = false,
    val status: String = "",
    // Closing phase (Early | Late | Now). Default Late. Start is enabled for
    // Early/Late, or Now only once storeClosed is ticked.
    val mode: CountMode = CountMode.Late,
    val storeClosed: Boolean = false,
    // Non-null when a stock take already in progress is being joined.
    val joining: StockTakeInProgress? = null,
) {
    /** True when the closing date lies before the date of the count. */
    val isBackDated: Boolean get() = closingDate < countedAt.toLocalDate()

    /** The most recent month-end — the rolling default offered as the shortcut. */
    val monthEndOption: LocalDate get() = mostRecentMonthEnd(countedAt.toLocalDate())

    /** Today's date — the other shortcut, distinct from [monthEndOption]
     *  except on the last day of the month. A live count as of right now. */
    val todayOption: LocalDate get() = countedAt.toLocalDate()

    /** True when "Month end" and "Today" are different dates, so two shortcut
     *  pills are worth showing (they collapse to one on the last day). */
    val offersTodayShortcut: Boolean get() = monthEndOption != todayOption

    /** True when [closingDate] is exactly the most recent month-end. */
    val isMonthEndSelected: Boolean get() = closingDate == monthEndOption

    /** True when [closingDate] is today. */
    val isTodaySelected: Boolean get() = closingDate == todayOption

    /**
     * Start is gated on [mode] → [storeClosed]: Early/Late are always
     * startable, Now only once the store-closed attestation is ticked. While
     * busy the button stays disabled.
     */
    val canStart: Boolean get() = !busy && (mode != CountMode.Now || storeClosed)

    /** The last day of the count date's month. */
    val upcomingMonthEnd: LocalDate
        get() {
            // Uses the date of countedAt in its own offset, not LocalDate.now(). That way this
            // value stays consistent with todayOption and monthEndOption for the same count.
            val today = countedAt.toLocalDate()
            // Counted on 14 February of a leap year, this gives 29 February. On the last day of a
            // month it equals todayOption and monthEndOption.
            return today.withDayOfMonth(today.lengthOfMonth())
        }

    /** True when [closingDate] is the upcoming month-end. */
    val isUpcomingMonthEndSelected: Boolean get() = closingDate == upcomingMonthEnd

    /** Earliest day an Early close may be counted up to (today). */
    val earliestEarlyClose: LocalDate get() = countedAt.toLocalDate()
}
