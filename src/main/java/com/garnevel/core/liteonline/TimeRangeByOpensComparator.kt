package com.garnevel.core.liteonline

/** Orders ranges by opening time; an unparsable time counts as minute 0. */
class TimeRangeByOpensComparator : Comparator<TimeRange> {
    /**
     * Equal opening times compare as 0, so a stable sort keeps their incoming order.
     */
    override fun compare(a: TimeRange, b: TimeRange): Int =
        compareValues(HoursRules.minutes(a.opens) ?: 0, HoursRules.minutes(b.opens) ?: 0)
}
