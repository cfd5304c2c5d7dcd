/*
 * Callable that hands a batch of kitchen orders to the container's drain step.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.KitchenOrder

class KitchenOrderDrainer(private val container: AppContainer) {
    suspend operator fun invoke(orders: List<KitchenOrder>) = container.drainKitchenOrders(orders)
}
