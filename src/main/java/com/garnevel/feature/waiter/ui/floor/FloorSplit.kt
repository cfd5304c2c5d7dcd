package com.garnevel.feature.waiter.ui.floor

import com.garnevel.core.fnbui.FloorZone
import com.garnevel.core.fnbui.TakeawayOrder
import com.garnevel.core.model.DiningTable

/** Partition of the floor data into floor-plan zones and takeaway orders. */
data class FloorSplit(
    val zones: List<FloorZone>,
    val takeaway: List<TakeawayOrder>,
    val takeawayTable: DiningTable?,
)
