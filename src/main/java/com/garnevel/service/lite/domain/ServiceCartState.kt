package com.garnevel.service.lite.domain

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ServiceAppointment

import java.math.BigDecimal
import java.util.UUID

/**
 * The ring-up cart for the Service Lite flow. Reuses the core [LineItem]; [serviceLineIds] records which of those
 * lines are services (and therefore need a provider).
 */
data class ServiceCartState(
    val lines: List<LineItem> = emptyList(),
    val serviceLineIds: Set<UUID> = emptySet(),
    val customerId: UUID? = null,
    val customerName: String = "",
    val customerPhone: String = "",
    val appointment: ServiceAppointment? = null,
    val tipAmount: BigDecimal = BigDecimal.ZERO,
    val tipEmployeeId: UUID? = null,
    val lastProviderId: UUID? = null
) {
    val isEmpty: Boolean get() = lines.isEmpty()
    /**
     * EMPTY_UUID counts as no customer, the same as null.
     */
    val hasCustomer: Boolean get() = customerId != null && customerId != EMPTY_UUID

    /** Total number of line units (quantities summed, each line counting at least one). */
    val itemCount: Int get() = lines.sumOf { it.quantity.toInt().coerceAtLeast(1) }

    /** Grand total (each line's after-tax subtotal). */
    val total: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.subTotalAfterTax) }

    fun isService(lineId: UUID): Boolean = lineId in serviceLineIds

    /**
     * Only lines recorded in serviceLineIds can appear here. Goods lines never need a provider,
     * even when their serviceProviderId is null.
     */
    val linesWithoutProvider: List<LineItem>
        get() = lines.filter { it.lineItemId in serviceLineIds && it.serviceProviderId == null }
}
