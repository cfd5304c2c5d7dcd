/*
 * Holds one price row: a JSON string, tier and product ids, and optional validity bounds.
 */
package com.garnevel.core.data.db

data class PriceMirror(
    val priceId: String,
    val json: String,
    val pricingTierId: String,
    val productId: String,
    val validFrom: String?,
    val validUntil: String?
)
