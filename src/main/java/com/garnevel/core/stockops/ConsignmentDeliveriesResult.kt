/*
 * Outcome wrapper holding a success flag, optional error text and the delivery list.
 */
package com.garnevel.core.stockops

data class ConsignmentDeliveriesResult(
    val success: Boolean,
    val error: String?,
    val deliveries: List<ConsignmentDeliveryDto>,
)
