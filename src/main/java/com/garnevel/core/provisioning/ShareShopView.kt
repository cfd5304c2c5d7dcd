package com.garnevel.core.provisioning

/** The resolved storefront state the dialog renders. */
sealed interface ShareShopView {
    /** A storefront link is ready to share. */
    data class Link(
        val shopName: String,
        val url: String,
        /** Neither app orders nor the web menu is on. */
        val askAppOrders: Boolean,
        /** True when shown from the persisted cache rather than a fresh fetch. */
        val fromCache: Boolean,
    ) : ShareShopView

    /** No link, for another reason than a missing storefront host. */
    data class TurnOnAppOrders(val shopName: String) : ShareShopView

    /** This device is not set up for a shop. */
    data object NotSetUp : ShareShopView

    /** The shop has no storefront host to link to yet. */
    data class NotReady(val shopName: String) : ShareShopView

    /** The fetch failed and no cached link can be shown. */
    data object Offline : ShareShopView

    /** No fetch state yet and no cache to show. */
    data object Loading : ShareShopView
}
