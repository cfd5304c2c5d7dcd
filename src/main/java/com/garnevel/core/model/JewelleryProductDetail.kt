/*
 * Holds the jewellery attributes of a product as immutable data: purity, the gross, metal and
 * stone weights, certificate, tag and making-charge settings.
 */
package com.garnevel.core.model

import java.math.BigDecimal

/**
 * Jewellery-specific details of a product.
 */
data class JewelleryProductDetail(
    val purityCode: String = "",
    val purityFactor: BigDecimal? = null,
    val grossWeightGrams: BigDecimal? = null,
    val metalWeightGrams: BigDecimal? = null,
    val stoneWeightGrams: BigDecimal? = null,
    val stoneDetail: String? = null,
    val certificateNo: String? = null,
    val isStudded: Boolean = false,
    val makingChargeMode: MakingChargeMode = MakingChargeMode.PerGram,
    val makingCharge: BigDecimal? = null,
    val makingChargePerGram: BigDecimal? = null,
    val tagCode: String? = null
) {
    /**
     * True only when the metal weight is present and above zero; a null weight counts as zero, so
     * either null or 0 gives false.
     */
    val isTaggedPiece: Boolean get() = (metalWeightGrams ?: BigDecimal.ZERO).signum() > 0
}
