package com.garnevel.core.liteui

/**
 * 주문 검색/필터.
 * 취소 필터는 [OnlineOrdersTab.DoneToday] 탭에서만 걸린 것으로 본다.
 */
data class OnlineOrdersQuery(
    val search: String = "",
    val how: OnlineHow? = null,
    val notPaid: Boolean = false,
    val cancelled: Boolean = false,
) {
    /** 필터/검색이 하나라도 걸려 있는가. */
    fun active(tab: OnlineOrdersTab): Boolean =
        search.isNotBlank() || how != null || notPaid || cancelled && tab == OnlineOrdersTab.DoneToday
}
