/*
 * Immutable tier value pairing a minimum spend with a gift product, its optional name and a
 * quantity.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class SpendAndGetGiftTier(
    val minSpend: BigDecimal = BigDecimal.ZERO,
    val giftProductId: UUID = EMPTY_UUID,
    val giftProductName: String? = null,
    val giftQuantity: BigDecimal = BigDecimal.ONE,
)
