package com.garnevel.core.provisioning

/**
 * Outcome of fetching the device's live storefront from the shop.
 */
sealed interface StorefrontFetch {
    /** The storefront came back as [storefront]. */
    data class Ok(val storefront: ShopStorefront) : StorefrontFetch

    /** 404 — no Shop is provisioned for this key. */
    data object NoShop : StorefrontFetch

    /**
     * 401/403 — the server rejected this device's grant.
     */
    data object NotDevice : StorefrontFetch

    /**
     * Server/network error or unparseable body. [httpCode] is null when
     * no HTTP response was obtained.
     */
    data class Failed(val httpCode: Int?) : StorefrontFetch
}
