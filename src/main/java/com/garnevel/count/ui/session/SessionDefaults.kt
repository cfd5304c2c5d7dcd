package com.garnevel.count.ui.session

import com.garnevel.count.domain.CountMode
import com.garnevel.count.domain.CountSessionStore

import java.time.LocalDate

/**
 * Pure helpers behind the Your Details screen: the suggested count
 * date and the suggested method.
 */

/** Most recent month-end from [today]: today when it is the last day of
 *  its month, otherwise the previous month's last day. So on May 31 it's
 *  31 May; from 1–30 May it's 30 April. */
fun mostRecentMonthEnd(today: LocalDate): LocalDate =
    if (today.dayOfMonth == today.lengthOfMonth()) today                 // today is the month-end
    else today.withDayOfMonth(1).minusDays(1)                            // previous month-end

/**
 * Suggested method for [today]: On-Time on the final day of the month,
 * Early for the 3 days before it, Late for the first 7 days of the
 * month, else null.
 */
fun suggestedCountMode(today: LocalDate): CountMode? {
    // lengthOfMonth follows the month and leap year, so February gives 28 or 29 and every month
    // has its own cut-offs.
    val lastDay = today.lengthOfMonth()
    val daysLeft = lastDay - today.dayOfMonth   // 0 on the final day of the month
    // Order matters: the zero check must come before the <= 3 check, or the final day would be
    // suggested as Early. In a 30-day month, day 30 gives Now, days 27–29 give Early, and days 1–7
    // give Late. The Early and Late ranges never overlap, because Early needs day 25 or later.
    return when {
        daysLeft == 0  -> CountMode.Now     // final day of the month
        daysLeft <= 3  -> CountMode.Early   // 1–3 days before the month-end
        today.dayOfMonth <= 7 -> CountMode.Late    // first week of the month
        else           -> null              // mid-month
    }
}

/** When On-Time is unsupported, On-Time suggestions become Early. */
fun suggestedCountMode(today: LocalDate, onTimeUnsupported: Boolean): CountMode? =
    suggestedCountMode(today)?.let { if (onTimeUnsupported && it == CountMode.Now) CountMode.Early else it }

/** Session text with the [CountSessionStore.FIELD_SEPARATOR] taken out, since the stored
 *  session is one string split on it. */
fun sanitizeSessionInput(text: String): String =
    text.filterNot { it == CountSessionStore.FIELD_SEPARATOR }
