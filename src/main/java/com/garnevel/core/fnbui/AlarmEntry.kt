package com.garnevel.core.fnbui

/**
 * An [AlarmOrder] paired with the moment the alarm **first saw it**.
 *
 * [waitingSinceMs] is the instant the order's wait is counted from.
 */
data class AlarmEntry(
    val order: AlarmOrder,
    /** When the alarm first saw this order; the fallback for an order that carries no arrival time. */
    val firstSeenMs: Long,
) {
    /**
     * When the order started waiting.
     *
     * The order's own arrival time, unless it is missing or later than [firstSeenMs],
     * in which case [firstSeenMs] is used.
     */
    val waitingSinceMs: Long
        get() = order.placedAtMs?.takeIf { it <= firstSeenMs } ?: firstSeenMs
}
