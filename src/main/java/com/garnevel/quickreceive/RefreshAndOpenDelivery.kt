/*
 * Refreshes a connection's deliveries, then opens the chosen delivery.
 */
package com.garnevel.quickreceive

import com.garnevel.quickreceive.di.AppContainer
import java.util.UUID

private suspend fun refreshAndOpenDelivery(
    container: AppContainer,
    connectionId: UUID,
    onOpenDelivery: (UUID) -> Unit,
    deliveryId: UUID,
) {
    // Suspends until the refresh finishes, so the delivery opens only afterwards.
    container.refreshConnectedDeliveries(connectionId)
    onOpenDelivery(deliveryId)
}
