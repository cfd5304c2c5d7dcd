/*
 * Holds one order sent to a kitchen, with its ticket, service details, status, priority,
 * timestamps and items; only kitchenOrderId and sentAt must be supplied, while other identifiers
 * default to EMPTY_UUID.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * As a data class, equality and copy() cover every property, including the items list.
 */
data class KitchenOrder(
    val kitchenOrderId: UUID,
    val kitchenId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val ticketNo: String = "",
    val callNo: String? = null,
    val tableNo: String? = null,
    val waiterName: String? = null,
    val customerName: String? = null,
    val kind: KitchenOrderKind = KitchenOrderKind.Normal,
    val serviceMode: ServiceMode = ServiceMode.DineIn,
    val explicitServiceMode: Boolean = false,
    val relatedKitchenOrderId: UUID? = null,
    val status: KitchenOrderStatus = KitchenOrderStatus.New,
    val course: Int? = null,
    val priority: KitchenOrderPriority = KitchenOrderPriority.Normal,
    val sentAt: OffsetDateTime,
    val acceptedAt: OffsetDateTime? = null,
    val completedAt: OffsetDateTime? = null,
    val notes: String? = null,
    val items: List<KitchenOrderItem> = emptyList(),
)
