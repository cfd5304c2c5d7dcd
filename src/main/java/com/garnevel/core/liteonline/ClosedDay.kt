package com.garnevel.core.liteonline

/**
 * One scheduled day off: its [date] and an optional [note].
 */
data class ClosedDay(val date: String, val note: String? = null)
