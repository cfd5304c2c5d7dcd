package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Line-level jewellery figures. priceSpread and valueAdded are recomputed on every read and are
 * not constructor fields, so they stay out of equals, copy and componentN. Example: metalValue
 * 600, metal 10 g, buy rate 55 gives spread 600 − 550 = 50, and making charge 120 then gives
 * valueAdded 170. The spread goes negative when metalValue is below that cost. Equality uses
 * BigDecimal.equals, so weights of 1.0 and 1.00 differ.
 */
data class JewelleryLineDetail(
    val purityCode: String = "",
    val purityFactor: BigDecimal? = null,
    /** Merchandise/package weight. Defaults to zero. */
    val grossWeightGrams: BigDecimal = BigDecimal.ZERO,
    /** Metal weight; multiplied by the buy rate for the price spread. */
    val metalWeightGrams: BigDecimal = BigDecimal.ZERO,
    val stoneWeightGrams: BigDecimal = BigDecimal.ZERO,
    val metalRatePerGram: BigDecimal = BigDecimal.ZERO,
    /** Buy rate (B) per gram. Zero or less disables the price spread. */
    val metalBuyRatePerGram: BigDecimal = BigDecimal.ZERO,
    val metalValue: BigDecimal = BigDecimal.ZERO,
    val makingCharge: BigDecimal = BigDecimal.ZERO,
    val makingChargeMode: MakingChargeMode = MakingChargeMode.PerGram,
    val makingChargeRatePerGram: BigDecimal = BigDecimal.ZERO,
    val goldRateId: UUID? = null,
    val certificateNo: String? = null,
    val tagCode: String? = null,
    val isStudded: Boolean = false,
    val measurementBasis: String? = null,
    val tagGrossWeightGrams: BigDecimal? = null,
    val tagStoneWeightGrams: BigDecimal? = null,
    val correctionReason: String? = null,
    val correctionApproverId: UUID? = null,
    val makingChargeApproval: MakingChargeApproval? = null,
    val makingChargeMinimumPerGram: BigDecimal? = null,
    val makingChargePolicyVersion: Int? = null,
    val costBasis: CostBasis? = null,
    val rateVersion: Int? = null,
    val rateSource: String? = null,
    val rateQuotedAt: OffsetDateTime? = null,
    val rateValidUntil: OffsetDateTime? = null,
    val quotedUnit: String? = null,
    val enteredWeightValue: BigDecimal? = null,
    val enteredWeightUnit: String? = null,
    val gramsPerBaht: BigDecimal? = null,
    val rateOverrideApproval: MakingChargeApproval? = null,
    val pieceId: UUID? = null,
) {
    /** Metal value over the metal stock cost: metalValue − (metal × B). Zero when no buy rate. */
    val priceSpread: BigDecimal
        get() = if (metalBuyRatePerGram.signum() <= 0) BigDecimal.ZERO
        else metalValue - metalWeightGrams.multiply(metalBuyRatePerGram)

    /** Making charge plus price spread. */
    val valueAdded: BigDecimal get() = makingCharge + priceSpread
}
