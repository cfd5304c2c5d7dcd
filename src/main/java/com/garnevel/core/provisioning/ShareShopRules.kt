package com.garnevel.core.provisioning

/** Pure reducer for the Share Shop dialog's resolved state. */
object ShareShopRules {

    /** The view for the current [fetch] state; [cached] is the last storefront this device saved. */
    fun view(fetch: StorefrontFetch?, cached: ShopStorefront?): ShareShopView {
        val saved = cached?.link(fromCache = true)
        // Only a fresh Ok result bypasses the cache, so a new linkless storefront replaces a saved
        // link. NoShop and Failed fall back to the saved link.
        return when (fetch) {
            null -> saved ?: ShareShopView.Loading
            is StorefrontFetch.Ok -> fromStorefront(fetch.storefront)
            // No payload here carries a shop name, so the name is empty.
            StorefrontFetch.NoShop -> saved ?: ShareShopView.NotReady("")
            // The cache is ignored, so a device that is not set up never shows a saved link.
            StorefrontFetch.NotDevice -> ShareShopView.NotSetUp
            is StorefrontFetch.Failed -> saved ?: ShareShopView.Offline
        }
    }

    /** What to persist for this fetch: only a storefront with a Url to share is worth keeping as the cache. */
    fun toCache(fetch: StorefrontFetch?): ShopStorefront? {
        // Any non-Ok fetch, or an Ok one without a usable Url, yields null.
        val ok = fetch as? StorefrontFetch.Ok ?: return null
        return ok.storefront.takeIf { !it.url.isNullOrBlank() }
    }

    /** Scheme-stripped display form of [url]. */
    fun displayUrl(url: String): String =
        url.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')

    /** Resolve a storefront payload to this dialog's display state. */
    private fun fromStorefront(s: ShopStorefront): ShareShopView =
        s.link(fromCache = false)
            ?: when (s.missing) {
                // Any other value, including null and MISSING_APP_ORDERS_OFF, falls through to
                // TurnOnAppOrders.
                ShopStorefront.MISSING_NO_HOST -> ShareShopView.NotReady(s.shopName)
                else -> ShareShopView.TurnOnAppOrders(s.shopName)
            }

    /** A [ShareShopView.Link] over [url], or null when there is none to share. */
    private fun ShopStorefront.link(fromCache: Boolean): ShareShopView.Link? =
        url?.takeIf { it.isNotBlank() }?.let {
            // askAppOrders is true only when both appOrders and webMenu are false.
            ShareShopView.Link(
                shopName = shopName,
                url = it,
                askAppOrders = !appOrders && !webMenu,
                fromCache = fromCache,
            )
        }
}
