/*
 * Binds one delivery to an open callback, giving a no-argument click action that passes it on.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentDeliveryDto

/** Click callback that opens one delivery. */
private class DeliveryOpenAction(
    private val onOpen: (ConsignmentDeliveryDto) -> Unit,
    private val delivery: ConsignmentDeliveryDto,
) : () -> Unit {
    override fun invoke() {
        onOpen(delivery)
    }
}
