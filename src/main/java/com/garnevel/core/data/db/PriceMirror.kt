package com.garnevel.core.data.db

/**
 * ValidFrom and ValidUntil may be null, unlike the other columns.
 */
data class PriceMirror(
    val PriceId: String,
    val Json: String,
    val PricingTierId: String,
    val ProductId: String,
    val ValidFrom: String?,
    val ValidUntil: String?
)
