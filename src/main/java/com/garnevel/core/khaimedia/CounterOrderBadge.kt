package com.garnevel.core.khaimedia

// The counter order badge: unread count and whether a problem is open.
data class CounterOrderBadge(
    val unread: Int = 0,
    val hasProblem: Boolean = false,
)
