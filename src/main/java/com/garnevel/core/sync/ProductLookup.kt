package com.garnevel.core.sync

import com.garnevel.core.model.Product
import java.math.BigDecimal

/**
 * A product matched by a lookup together with the packs it can be sold in.
 */
data class ProductLookup(
    val product: Product,
    val packs: List<PackOption> = listOf(PackOption("", BigDecimal.ONE)),
    /** Index into [packs] of the matched pack. */
    val matchedIndex: Int = 0,
)
