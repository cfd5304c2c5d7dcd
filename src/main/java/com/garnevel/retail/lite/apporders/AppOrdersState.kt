package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest
import java.util.UUID

/**
 * The app-orders state, as one immutable value.
 */
data class AppOrdersState(
    val enabled: Boolean = false,
    val tillOpen: Boolean = false,
    val settings: LiteAppOrderSettings? = null,
    val settingsError: String? = null,
    val saving: Boolean = false,
    val orders: List<OrderRequest> = emptyList(),
    val banner: List<OrderRequest> = emptyList(),
    val pendingHandovers: Map<UUID, String> = emptyMap(),
    val refusedHandovers: Map<UUID, String> = emptyMap(),
    val packed: Map<UUID, Set<UUID>> = emptyMap(),
    /** The order currently mid-action. */
    val busyOrder: UUID? = null,
    val notice: String? = null,
    val heldForSale: Boolean = false,
    val updatedAtMs: Long? = null,
    val offline: Boolean = false,
    val loaded: Boolean = false,
    val seen: List<String> = emptyList(),
) {
    /** The orders alert, counted against the seen list. */
    val menuBadge: Int get() = AppOrderLogic.menuBadge(orders, seen)

    /** Orders needing the cashier, not counting pending handovers. */
    val badge: Int get() = AppOrderLogic.needsCashier(
        orders.filter { !pendingHandovers.containsKey(it.orderRequestId) },
    )

    /**
     * Returns null when no order in the list has this id; if an id repeats, the first match wins.
     */
    fun order(id: UUID): OrderRequest? =
        orders.firstOrNull { it.orderRequestId == id }

    /**
     * The stage depends only on the order passed in; nothing else in this state, such as pending
     * handovers or busyOrder, feeds into it.
     */
    fun stage(order: OrderRequest): AppOrderStage =
        AppOrderLogic.stage(order)
}
