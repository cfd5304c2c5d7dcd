/*
 * Describes one variance of a product, with its options, optional code, note, buying and selling
 * prices, and per-channel prices.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * Every field has a default, so ProductVariance() needs no arguments.
 */
data class ProductVariance(
    val productVarianceId: UUID = EMPTY_UUID,
    val isDiscontinued: Boolean = false,
    val productId: UUID = EMPTY_UUID,
    val options: List<VarianceOption> = emptyList(),
    val code: String? = null,
    val note: String? = null,
    val buying: BigDecimal? = null,
    val selling: BigDecimal? = null,
    val channelPrices: List<SalesChannelPrice> = emptyList()
)
