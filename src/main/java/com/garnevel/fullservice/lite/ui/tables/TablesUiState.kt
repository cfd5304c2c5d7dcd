package com.garnevel.fullservice.lite.ui.tables

import com.garnevel.core.fnbui.TakeawayOrder
import com.garnevel.core.model.DiningTable

/**
 * Initial state is loading, with no tables and no takeaway table; takeawayOrders defaults to empty
 * while takeawayTable is null.
 */
data class TablesUiState(
    val tables: List<FloorTable> = emptyList(),
    val tillNo: String = "",
    val loading: Boolean = true,
    /** The takeaway table; null until resolved. */
    val takeawayTable: DiningTable? = null,
    /** Takeaway orders of [takeawayTable]. */
    val takeawayOrders: List<TakeawayOrder> = emptyList(),
    /** True while [takeawayTable] is being resolved. */
    val resolvingTakeaway: Boolean = false,
    /** True when the takeaway table is unavailable. */
    val takeawayUnavailable: Boolean = false,
)
