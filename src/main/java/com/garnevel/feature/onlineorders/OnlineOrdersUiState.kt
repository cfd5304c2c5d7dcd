package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/**
 * Everything the online-orders screen renders.
 */
data class OnlineOrdersUiState(
    val refunds: List<OrderRequest> = emptyList(),
    val refundsError: String = "",
    val loading: Boolean = false,
    val orders: List<OrderRequest> = emptyList(),
    val riders: List<OnlineRider> = emptyList(),
    val selectedId: UUID? = null,
    val busy: Boolean = false,
    val notice: String = "",
    val error: String = "",
    val arrivalTick: Int = 0,
    /** A failed bill print, if any. */
    val printFailure: PrintFailure? = null,
    /** A notice about a bill print, if any. */
    val printNotice: PrintNotice? = null,
    /** Bill-print stamps per order, keyed by order id. */
    val stamps: Map<UUID, OrderPrintStamps> = emptyMap(),
    /** The last known state of the shop. */
    val shop: OnlineShopState = OnlineShopState.Unknown,
    /** A shop state change is in flight. */
    val shopBusy: Boolean = false,
    /** The raw failure behind [error], when there is one. */
    val errorCause: Throwable? = null,
    /** The raw failure behind [refundsError], when there is one. */
    val refundsErrorCause: Throwable? = null,
) {
    /**
     * Looked up on every read, so it is null both when nothing is selected and when the selected
     * id has dropped out of [orders].
     */
    val selected: OrderRequest?
        get() = orders.firstOrNull { it.orderRequestId == selectedId }

    /**
     * Only Pending orders, kept in the same order as [orders].
     */
    val incoming: List<OrderRequest>
        get() = orders.filter { it.status == OrderRequestStatus.Pending }

    val active: List<OrderRequest>
        get() = orders.filter { it.status in OnlineOrderGroups.ACTIVE }

    val done: List<OrderRequest>
        get() = orders.filter { it.status in OnlineOrderGroups.TERMINAL }

    /**
     * Recounts by filtering [orders] on every read, so it always matches [incoming].
     */
    val pendingCount: Int
        get() = incoming.size
}
