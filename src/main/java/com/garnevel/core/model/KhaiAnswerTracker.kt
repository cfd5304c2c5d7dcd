package com.garnevel.core.model

import java.util.UUID

/** Remembers Khai delivery answers and returns true when a waiting change gets a new final answer. */
class KhaiAnswerTracker {
    private val previous = LinkedHashMap<UUID, String>()
    private val announced = LinkedHashSet<String>()

    /** Updates every order in one pass and reports whether any answer should be announced. */
    fun observe(orders: List<OrderRequest>): Boolean {
        var announceAnswer = false
        orders.filter { it.isKhaiDelivery }.forEach { order ->
            val changes = order.changes ?: return@forEach
            // The first sighting of an order stores its status and returns null, so it never
            // announces.
            val old = previous.put(order.orderRequestId, changes.status)
            // The key holds both timestamps, so a repeated answer announces once but a new
            // proposal can announce again.
            val answer = "${order.orderRequestId}:${changes.proposedAt}:${changes.status}:${changes.respondedAt}"
            if (old == "Waiting" && changes.status in setOf(
                    "Accepted",
                    "Declined",
                    "Expired",
                ) && announced.add(answer)
            ) announceAnswer = true
        }
        return announceAnswer
    }
}
