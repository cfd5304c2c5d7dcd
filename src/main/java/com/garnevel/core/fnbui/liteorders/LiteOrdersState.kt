/*
 * Immutable snapshot of the lite orders screen: orders and banner, which order, list or settings
 * panel is open, shop and listing status with busy and error flags, and load and offline markers.
 * The pill and badge values are not stored but recomputed on every read from orders and seen.
 */
package com.garnevel.core.fnbui.liteorders

import java.util.UUID

data class LiteOrdersState(
    val enabled: Boolean = true,
    val tillOpen: Boolean = false,
    val orders: List<LiteAppOrder> = emptyList(),
    val banner: List<LiteAppOrder> = emptyList(),
    val openId: UUID? = null,
    val listOpen: Boolean = false,
    val settingsOpen: Boolean = false,
    val readyIn: Map<UUID, Int> = emptyMap(),
    val busyOrder: UUID? = null,
    val notice: String? = null,
    val failedChits: Set<UUID> = emptySet(),
    val shop: LiteShopStatus? = null,
    val shopBusy: Boolean = false,
    val shopError: String? = null,
    val listing: FnbListing? = null,
    val listingError: String? = null,
    val listingBusy: Boolean = false,
    val loaded: Boolean = false,
    val updatedAtMs: Long? = null,
    val offline: Boolean = false,
    /** Keys already seen; feeds [menuBadge]. */
    val seen: List<String> = emptyList(),
) {
    val pill: Int get() = LiteFnbOrderLogic.activeOnline(orders)
    val pillAlert: Boolean get() = LiteFnbOrderLogic.pillAlert(orders)
    val menuBadge: Int get() = LiteFnbOrderLogic.menuBadge(orders, seen)
    fun order(id: UUID): LiteAppOrder? = orders.find { it.id == id }
    /**
     * Null when nothing is open or when openId matches no order in orders.
     */
    val open: LiteAppOrder? get() = openId?.let { order(it) }
}
