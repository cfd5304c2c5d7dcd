/*
 * Immutable snapshot of one delivery task: order and store links, status, fulfillment type,
 * optional rider and payment details, cash-on-delivery state and timestamps.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only deliveryTaskId is required; omitted fields fall back to EMPTY_UUID, Pending, Pickup, zero
 * cash-on-delivery or null.
 */
data class DeliveryTask(
    val deliveryTaskId: UUID,
    val orderRequestId: UUID = EMPTY_UUID,
    val storeId: UUID = EMPTY_UUID,
    val status: OrderRequestStatus = OrderRequestStatus.Pending,
    val fulfillmentType: OrderRequestFulfillmentType = OrderRequestFulfillmentType.Pickup,
    val riderId: UUID? = null,
    val riderName: String? = null,
    val riderPhone: String? = null,
    val codAmount: BigDecimal = BigDecimal.ZERO,
    val codCollected: Boolean = false,
    val paymentMethod: String? = null,
    val assignedAt: OffsetDateTime? = null,
    val dispatchedAt: OffsetDateTime? = null,
    val deliveredAt: OffsetDateTime? = null,
)
