/*
 * Suspend function object that passes a batch of pending kitchen orders straight to the
 * container's drainKitchenOrders.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.KitchenOrder

internal class KitchenOrderDrainer(private val receiver: AppContainer) : suspend (List<KitchenOrder>) -> Unit {
    override suspend fun invoke(pending: List<KitchenOrder>) {
        receiver.drainKitchenOrders(pending)
    }
}
