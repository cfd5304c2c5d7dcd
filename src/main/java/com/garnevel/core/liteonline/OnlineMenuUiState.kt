package com.garnevel.core.liteonline

/**
 * The menu screen: what was searched and filtered, the rows loaded so far with the counts behind
 * the filter chips, which rows have a switch call in flight, and the error on screen.
 */
data class OnlineMenuUiState(
    val query: String = "",
    val filter: MenuFilter = MenuFilter.All,
    val items: List<MenuItem> = emptyList(),
    val total: Int = 0,
    val onlineCount: Int = 0,
    val soldOutCount: Int = 0,
    /** The last page loaded; 0 before the first load. */
    val page: Int = 0,
    val loading: Boolean = false,
    val hasMore: Boolean = false,
    /** Product ids whose switch call has not settled yet. */
    val pending: Set<String> = emptySet(),
    val error: MenuError? = null,
)
