package com.garnevel.core.liteui

/**
 * 온라인 주문 판의 탭.
 */
enum class OnlineOrdersTab {
    /** 진행중. */
    Now,

    /** 오늘 완료. */
    DoneToday,
}
