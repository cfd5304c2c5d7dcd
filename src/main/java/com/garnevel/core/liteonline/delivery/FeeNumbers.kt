package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

/**
 * The four numbers a tariff is built from. The base km is whole.
 * [preset] is which fee layout these numbers use.
 */
data class FeeNumbers(
    val preset: FeePreset,
    val baseFee: BigDecimal,
    val baseKm: Int,
    val perKmFee: BigDecimal,
)
