package com.garnevel.core.posui.shareshop

/**
 * Connection details for ShareShop: the backend [baseUrl], the merchant's
 * [token] and an optional [storeId].
 *
 * [toString] leaves out [token] so the token doesn't end up in logs.
 */
data class ShareShopSource(val baseUrl: String, val token: String, val storeId: String? = null) {
    /**
     * Update by hand when adding fields; the generated version would include the token.
     */
    override fun toString(): String = "ShareShopSource(baseUrl=$baseUrl, storeId=$storeId)"
}
