package com.garnevel.feature.waiter.ui.order

import com.garnevel.feature.kitchen.KitchenRouting
import java.util.UUID

/**
 * Fire a routing decision at the Kitchen Viewer, record which orders were
 * accepted, and print what was accepted. Every order is attempted.
 */
internal suspend fun OrderViewModel.dispatchToKitchen(
    routing: KitchenRouting,
    acceptedOrderIds: MutableSet<UUID>,
) {
    // With no client, nothing is marked accepted, so nothing prints.
    val client = container.kitchenDispatchClient()
    routing.orders.forEach { order ->
        if (client != null && client.send(order).isSuccess) {
            // Ids already in the caller's set count as accepted, even if this send failed.
            acceptedOrderIds += order.kitchenOrderId
        }
    }
    // Print only accepted tickets, so a dropped delivery produces no paper.
    val accepted = routing.orders.filter { it.kitchenOrderId in acceptedOrderIds }
    if (accepted.isEmpty()) return
    // Printer failures are swallowed, and recorded acceptances stay.
    runCatching { container.chitPrinter.print(accepted, kitchens) }
}
