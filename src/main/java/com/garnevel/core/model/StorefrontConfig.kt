package com.garnevel.core.model

import java.math.BigDecimal

/**
 * Per-store customer-storefront settings. [slug] identifies the store's
 * storefront. [deliveryEnabled] and [deliveryFlatFee] govern delivery orders
 * on this store's storefront.
 */
data class StorefrontConfig(
    val enabled: Boolean = false,
    val slug: String? = null,
    val deliveryEnabled: Boolean = false,
    val deliveryFlatFee: BigDecimal? = null,
)
