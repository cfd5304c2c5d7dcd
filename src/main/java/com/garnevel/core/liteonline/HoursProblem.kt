package com.garnevel.core.liteonline

/** A reason a day's opening hours are invalid. */
enum class HoursProblem {
    BadTime,
    ClosesBeforeOpens,
    Overlap,
    TooManyRanges,
}
