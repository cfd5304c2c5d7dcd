package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * One selectable item inside a bundle slot.
 *
 * @param productId Underlying product for this option
 * @param productName Display name of the product
 * @param productCode Product code
 * @param priceAdjustment Price adjustment applied when this option is chosen
 * @param isDefault Whether this is the slot's default option
 */
data class BundleSlotOption(
    val productId: UUID = EMPTY_UUID,
    val productName: String = "",
    val productCode: String = "",
    val priceAdjustment: BigDecimal = BigDecimal.ZERO,
    val isDefault: Boolean = false
)
