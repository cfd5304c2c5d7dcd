package com.garnevel.core.model

/** Typische Tag-Kategorien für Buffets. */
object BuffetDayTypes {
    /**
     * Plain strings, not an enum; == matching against these is case-sensitive.
     */
    const val WEEKDAY = "Weekday"
    const val WEEKEND = "Weekend"
    const val HOLIDAY = "Holiday"
}
