package com.garnevel.core.liteonline

import java.util.Locale

/**
 * The seven‑day week as the vendor app edits it. Everything here is pure: a
 * lunch break is just two ranges in a day, a day with no ranges is closed, and
 * "every day" is all seven sharing one set of ranges.
 *
 * `day` is numbered 0 = Sunday … 6 = Saturday; [WEEK_ORDER] puts Monday first
 * for display.
 */
object HoursRules {

  /** Display order, Monday first. */
  val WEEK_ORDER = listOf(1, 2, 3, 4, 5, 6, 0) // Mon … Sun

  /** The most separate ranges a day can have. */
  const val MAX_RANGES = 3

  /** The hours used when nothing better is known. */
  const val DEFAULT_OPENS = "08:00"
  const val DEFAULT_CLOSES = "22:00"

  /** The break [toggleLunchBreak] adds: closed from [LUNCH_STARTS] until [LUNCH_ENDS]. */
  const val LUNCH_STARTS = "14:00"

  const val LUNCH_ENDS = "16:00"

  /** Every day identical. */
  fun everyDay(
    opens: String = DEFAULT_OPENS,
    closes: String = DEFAULT_CLOSES,
  ): List<DayHours> = WEEK_ORDER.map { DayHours(it, listOf(TimeRange(opens, closes))) }

  /** A HH:mm value as minutes since midnight or a null if the string is no valid time of day.
   * The reverse of that is [format]. */
  fun minutes(text: String): Int? {
    val match = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(text.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    // Hour 24 is accepted only as "24:00", so a day can end at midnight. For example, "7:05" gives
    // 425 and "24:00" gives 1440.
    if (minute > 59 || hour > 24 || (hour == 24 && minute != 0)) return null
    return hour * 60 + minute
  }

  /** Minutes since midnight as a 24-hour `HH:mm`, always two digits. */
  fun format(minutes: Int): String {
    // Out-of-range input is pinned to 00:00 or 24:00 rather than wrapping, so format(1440) gives
    // "24:00".
    val clamped = minutes.coerceIn(0, 24 * 60)
    return "%02d:%02d".format(Locale.ROOT, clamped / 60, clamped % 60)
  }

  /** Check whether the week can be saved as it stands. Returns the first
   * problem found, or null if there is none. */
  fun validate(week: List<DayHours>): HoursProblem? {
    for (day in week) {
      // The range count is checked before any time is parsed, so an overfull day reports
      // TooManyRanges even if its times are bad.
      if (day.ranges.size > MAX_RANGES) return HoursProblem.TooManyRanges
      var coveredTo = 0
      // Sorting by opening time lets each range be checked only against the previous closing. An
      // unparseable opening sorts as 0 and is rejected just below.
      for (range in day.ranges.sortedBy { minutes(it.opens) ?: 0 }) {
        val opens = minutes(range.opens) ?: return HoursProblem.BadTime
        val closes = minutes(range.closes) ?: return HoursProblem.BadTime
        if (opens >= 24 * 60) return HoursProblem.BadTime // 24:00 can only close a range
        if (closes <= opens) return HoursProblem.ClosesBeforeOpens
        // The check is strict, so touching ranges such as 08:00–14:00 and 14:00–18:00 pass.
        if (opens < coveredTo) return HoursProblem.Overlap
        coveredTo = closes
      }
    }
    return null
  }

  /**
   * Open or shut one day. Opening uses [template] if it is not empty, otherwise
   * the week's usual ranges. Closing clears the day's ranges.
   */
  fun setOpen(
    week: List<DayHours>,
    day: Int,
    open: Boolean,
    template: List<TimeRange>? = null,
  ): List<DayHours> =
    normalize(week).map { hours ->
      if (hours.day != day) return@map hours
      when {
        !open -> hours.copy(ranges = emptyList())
        else ->
          hours.copy(
            ranges = template?.takeIf { it.isNotEmpty() } ?: usualRanges(week)
          )
      }
    }

  /** Give a day these ranges, keeping at most [MAX_RANGES] of them. */
  fun setRanges(week: List<DayHours>, day: Int, ranges: List<TimeRange>): List<DayHours> =
    normalize(week).map { hours ->
      when (hours.day) {
        // Any ranges beyond MAX_RANGES are dropped without an error.
        day -> hours.copy(ranges = ranges.take(MAX_RANGES))
        else -> hours
      }
    }

  /** Give every day of the week the week's usual ranges. */
  fun applyEveryDay(week: List<DayHours>): List<DayHours> {
    // The usual ranges come from the week as given, before any day is overwritten.
    val usual = usualRanges(week)
    return WEEK_ORDER.map { DayHours(it, usual) }
  }

  /** Close the given day. */
  fun applyClosedOn(week: List<DayHours>, day: Int): List<DayHours> =
    setOpen(week, day, open = false)

  /** Whether any day has more than one range. */
  fun hasLunchBreak(week: List<DayHours>): Boolean = week.any { it.ranges.size >= 2 }

  /**
   * If any day has a break, merge every split day back into one range from its
   * first opening to its last closing. Otherwise split each single-range day that
   * spans the lunch hours around [LUNCH_STARTS]–[LUNCH_ENDS].
   */
  fun toggleLunchBreak(week: List<DayHours>): List<DayHours> {
    val currentWeek = normalize(week)
    if (hasLunchBreak(currentWeek))
      return currentWeek.map { hours ->
        if (hours.ranges.size < 2) return@map hours
        // Merging takes the first range's opening and the last range's closing in opening-time
        // order. For example, 08:00–14:00 and 16:00–22:00 become 08:00–22:00.
        val sorted = hours.ranges.sortedBy { minutes(it.opens) ?: 0 }
        hours.copy(
          ranges = listOf(TimeRange(sorted.first().opens, sorted.last().closes))
        )
      }
    // Both constants are valid times, so these parses never return null.
    val breakStart = minutes(LUNCH_STARTS)!!
    val breakEnd = minutes(LUNCH_ENDS)!!
    return currentWeek.map { hours ->
      val single = hours.ranges.singleOrNull() ?: return@map hours
      val opens = minutes(single.opens) ?: return@map hours
      val closes = minutes(single.closes) ?: return@map hours
      // can't insert break unless Opens < breakStart && Closes > breakEnd
      if (opens >= breakStart || closes <= breakEnd) return@map hours
      // For example, 08:00–22:00 becomes 08:00–14:00 and 16:00–22:00.
      hours.copy(ranges = listOf(TimeRange(single.opens, LUNCH_STARTS), TimeRange(LUNCH_ENDS, single.closes)))
    }
  }

  /** Whether all seven days are open and share the same ranges. */
  fun isEveryDay(week: List<DayHours>): Boolean {
    // After normalizing, a day missing from the input counts as closed, so the week is not every
    // day.
    val currentWeek = normalize(week)
    if (currentWeek.any { it.closed }) return false
    return currentWeek.map { it.ranges }.distinct().size == 1
  }

  /** The closed weekdays, in calendar numbers. */
  fun closedDays(week: List<DayHours>): List<Int> =
    normalize(week).filter { it.closed }.map { it.day }

  /** The ranges shared by the most open days, or the default hours if no day is open. */
  fun usualRanges(week: List<DayHours>): List<TimeRange> {
    // On a tie, the range list met first in the input wins.
    val frequent = week.filter { !it.closed }.groupingBy { it.ranges }.eachCount()
      .maxByOrNull { it.value }?.key
    return frequent ?: listOf(TimeRange(DEFAULT_OPENS, DEFAULT_CLOSES))
  }

  /** The week as seven entries in [WEEK_ORDER]; a missing day gets no ranges. */
  fun normalize(week: List<DayHours>): List<DayHours> =
    WEEK_ORDER.map { day -> week.firstOrNull { it.day == day } ?: DayHours(day, emptyList()) }

  /** One day's ranges as text i.e. `08:30 - 17:00, 18:00 - 22:30`. An empty list gives an empty string. */
  fun label(day: DayHours): String = day.ranges.joinToString(", ") { "${it.opens} - ${it.closes}" }
}
