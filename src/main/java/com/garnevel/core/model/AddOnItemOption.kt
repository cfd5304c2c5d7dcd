package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class AddOnItemOption(
    val addOnId: UUID = EMPTY_UUID,
    val minAllowed: BigDecimal? = null,
    val maxAllowed: BigDecimal? = null,
    val priceFactor: BigDecimal = BigDecimal.ONE,
    val priceAdjustment: BigDecimal = BigDecimal.ZERO,
    val description: String? = null,
    val channelPrices: List<SalesChannelPrice> = emptyList(),
    val group: String? = null,
    val included: Boolean = false,
) {
    /**
     * Resolves the per-unit price of this add-on option. Rules:
     *  • factor=1 and adjustment=0: use the selling price of the add-on definition.
     *  • factor>0 and definition.selling != null: selling * factor + adjustment.
     *  • Otherwise: fall back to the definition's selling price.
     * A missing selling price counts as zero.
     */
    fun unitPrice(definition: AddOn): BigDecimal {
        // compareTo rather than equals, because BigDecimal equals also compares scale and would
        // treat 1.00 as different from 1.
        val factorIsIdentity = priceFactor.compareTo(BigDecimal.ONE) == 0
        val adjustmentIsZero = priceAdjustment.signum() == 0
        val selling = definition.selling
        return when {
            factorIsIdentity && adjustmentIsZero -> selling ?: BigDecimal.ZERO
            priceFactor.signum() > 0 && selling != null -> {
                // For example, selling 2.50, factor 2 and adjustment 0.25 give 5.25. A zero or
                // negative factor never applies the adjustment.
                selling.multiply(priceFactor).add(priceAdjustment)
            }
            else -> selling ?: BigDecimal.ZERO
        }
    }
}
