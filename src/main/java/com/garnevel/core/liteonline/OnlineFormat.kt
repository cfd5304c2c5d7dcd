package com.garnevel.core.liteonline

import com.garnevel.core.liteonline.delivery.DeliveryFormat
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Plain formatting for the online pages: hours, server timestamps, calendar keys (yyyy-MM-dd)
 * and amounts. Times are shown in the device's time zone; weekdays are numbered as in
 * [HoursRules], 0 = Sunday.
 */
object OnlineFormat {

    /** The ranges of a day on one line, like "08:00-14:00, 16:00-22:00". */
    fun compact(ranges: List<TimeRange>): String =
        ranges.joinToString(", ") { "${it.opens}-${it.closes}" }

    /**
     * An ISO timestamp from the server as epoch millis; one without an offset is read in the
     * device's time zone. Null for null or unparsable text.
     */
    fun parseIso(iso: String?): Long? {
        val text = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
            .getOrNull()
    }

    /** The time of day of [ms] as 24-hour HH:mm. */
    fun hhmm(ms: Long): String = local(ms).format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Whether two instants fall on the same calendar day. */
    fun sameDay(a: Long, b: Long): Boolean = local(a).toLocalDate() == local(b).toLocalDate()

    /** The weekday of [ms], 0 = Sunday … 6 = Saturday. */
    fun weekday(ms: Long): Int = local(ms).dayOfWeek.value % 7

    /** The weekday of a yyyy-MM-dd key, 0 = Sunday; null when the key is not a date. */
    fun weekdayOf(ymd: String): Int? = date(ymd)?.dayOfWeek?.let { it.value % 7 }

    /** A yyyy-MM-dd key as a short date, like "Fri 10 May"; the key itself when it is not a date. */
    fun shortDate(ymd: String, locale: Locale): String =
        date(ymd)?.format(DateTimeFormatter.ofPattern("EEE d MMM", locale)) ?: ymd

    /** The amount with its currency sign, as the delivery pages show it. */
    fun money(amount: BigDecimal, currency: String): String = DeliveryFormat.money(amount, currency)

    /**
     * Closed days gathered into runs of consecutive dates that share one note, in date order.
     * A date that can't be read stands alone.
     */
    fun groupClosedDays(days: List<ClosedDay>): List<ClosedGroup> {
        val groups = mutableListOf<ClosedGroup>()
        for (day in days.distinctBy { it.date }.sortedBy { it.date }) {
            val last = groups.lastOrNull()
            val follows = last != null && last.note == day.note &&
                date(last.last)?.plusDays(1)?.let { it == date(day.date) } == true
            if (follows) {
                groups[groups.lastIndex] = last!!.copy(last = day.date, dates = last.dates + day.date)
            } else {
                groups += ClosedGroup(day.note, day.date, day.date, listOf(day.date))
            }
        }
        return groups
    }

    private fun local(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

    private fun date(ymd: String): LocalDate? = runCatching { LocalDate.parse(ymd.trim()) }.getOrNull()
}
