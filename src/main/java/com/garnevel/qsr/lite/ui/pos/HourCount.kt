package com.garnevel.qsr.lite.ui.pos

/** A count for one hour bucket. */
data class HourCount(val hour: Int, val count: Int)
