/*
 * Helpers for khai orders: a mm:ss countdown to a deadline, and a check that a full set of
 * per-line decisions can be proposed.
 */
package com.garnevel.core.model

import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale

object KhaiCounter {

    fun countdown(time: OffsetDateTime?, now: OffsetDateTime): String {
        if (time == null) return "--:--"
        val d = Duration.between(now, time)
        // Partial seconds round up and past deadlines clamp to zero, so 90.2 s left gives 91 and
        // shows "01:31". Minutes are not capped, so two hours shows "120:00".
        val s = (d.seconds + if (d.nano > 0) 1 else 0).coerceAtLeast(0L)
        val m = s / 60; val r = s % 60
        return String.format(Locale.ROOT, "%02d:%02d", m, r)
    }

    fun canPropose(order: OrderRequest, lines: List<KhaiDecision>): Boolean {
        if (!order.isKhaiDelivery) return false
        if (order.status != OrderRequestStatus.Pending) return false
        if (order.waitingForCustomer) return false
        // Lines must match the order items one to one, with no repeated lineId and the same set of
        // ids.
        if (lines.size != order.items.size) return false
        if (lines.map { it.lineId }.toSet().size != lines.size) return false
        if (lines.map { it.lineId }.toSet() != order.items.mapNotNull { it.lineId }.toSet()) return false
        // Nothing to propose when every line is simply made as ordered.
        if (lines.all { it.decision == "Make" }) return false
        if (!lines.all { it.decision in setOf("Make", "Cant", "Swap") && !(it.decision == "Swap" && it.swap == null) }) return false
        return true
    }
}
