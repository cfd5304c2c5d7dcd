package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.KitchenOrder

/**
 * Hands kitchen orders to AppContainer, which drains them to the printer.
 */
class KitchenOrderDrain(private val app: AppContainer) {
    /**
     * The list goes through as given, with no filtering or reordering here.
     */
    suspend operator fun invoke(orders: List<KitchenOrder>) {
        app.drainKitchenOrders(orders)
    }
}
