package com.garnevel.quickreceive.ui

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Live reconciliation state for one delivered line of a consignment-close count.
 *
 * Every quantity field is a [BigDecimal], so fractional quantities survive the round trip.
 *
 * - [deliveredQuantity] -- goods delivered to the store during the period.
 * - [returnedQuantity] -- goods sent back before the period ended.
 * - [expectedRemainingQuantity] -- expected remaining stock; a negative value marks a carry-over.
 * - [posSoldQuantity] -- what POS says sold: what the vendor will be paid for.
 * - [countedBack] -- unsold goods counted back.
 * - [collected] -- units collected, never more than [countedBack].
 *
 * Live verification compares [physicalSold] (delivered minus returned, counted back, waste
 * and own use) against [posSoldQuantity].
 */
data class ConsignmentCountLineUi(
    val productId: UUID,
    val productCode: String,
    val productName: String,

    val deliveredQuantity: BigDecimal,
    val returnedQuantity: BigDecimal = BigDecimal.ZERO,
    val expectedRemainingQuantity: BigDecimal,
    val posSoldQuantity: BigDecimal,
    /** Selling price per unit. */
    val unitPrice: BigDecimal,
    /** Vendor share, percent. */
    val vendorSharePercent: BigDecimal,

    /** Units counted back. */
    val countedBack: BigDecimal = BigDecimal.ZERO,
    /** Units collected. */
    val collected: BigDecimal = BigDecimal.ZERO,
    /** Units lost to wastage. */
    val waste: BigDecimal = BigDecimal.ZERO,
    /** Units the shop consumed itself. Same shape as [waste]. */
    val ownUse: BigDecimal = BigDecimal.ZERO,

    /** True once any field has been changed through [bump] or [set]. */
    val counted: Boolean = false,

    val isUndelivered: Boolean = false,
    val isUndeliveredAccepted: Boolean = false,
) {
    /**
     * Units sold according to the physical count: delivered minus returned, counted back,
     * waste and own use.
     */
    val physicalSold: BigDecimal
        get() = deliveredQuantity - returnedQuantity - countedBack - waste - ownUse

    /** Difference between [physicalSold] and [posSoldQuantity]. Null until counted. */
    val varianceQuantity: BigDecimal?
        get() = if (counted) physicalSold - posSoldQuantity else null

    /** True when the variance is zero. Null until counted. */
    val reconciles: Boolean?
        get() = varianceQuantity?.signum()?.let { it == 0 }

    /** True when the expected remaining quantity is negative. */
    val hasCarryOver: Boolean
        get() = expectedRemainingQuantity.signum() < 0

    /**
     * What this line owes the vendor: `sold x price x share / 100`, rounded half-up to two
     * decimals.
     */
    val payableAmount: BigDecimal
        get() = posSoldQuantity
            .multiply(unitPrice)
            .multiply(vendorSharePercent)
            .divide(HUNDRED, 2, RoundingMode.HALF_UP)

    /**
     * Inclusive bounds for [field]; typed input is clamped the same way the +/- buttons are.
     *
     *  - [CountField.CountedBack] never falls below [collected] (or zero) and has no upper bound.
     *  - [CountField.Collected] floors at zero and never exceeds [countedBack] (or zero).
     *  - [CountField.Waste] / [CountField.OwnUse] floor at zero and have no upper bound.
     */
    fun limitsFor(field: CountField): CountLimits = when (field) {
        // The floor follows collected, so lowering counted back cannot drop below collected units.
        // This keeps collected <= countedBack. E.g. collected 3, countedBack 5, set to 2 gives 3.
        CountField.CountedBack -> CountLimits(
            min = collected.max(BigDecimal.ZERO),
            max = null,
        )
        // max(ZERO) keeps the cap from going negative if countedBack was built negative.
        CountField.Collected -> CountLimits(
            min = BigDecimal.ZERO,
            max = countedBack.max(BigDecimal.ZERO),
        )
        // No cap here, so a large waste or own use can push physicalSold below zero.
        CountField.Waste, CountField.OwnUse -> CountLimits(
            min = BigDecimal.ZERO,
            max = null,
        )
    }

    /** Moves one field by a whole [delta]. */
    fun bump(field: CountField, delta: Int): ConsignmentCountLineUi =
        bump(field, BigDecimal(delta))

    /** Moves one field by a fractional [delta]. */
    fun bump(field: CountField, delta: BigDecimal): ConsignmentCountLineUi =
        withField(field, valueOf(field) + delta)

    /** Direct entry, clamped through the same [limitsFor] the +/- buttons use. */
    fun set(field: CountField, value: BigDecimal): ConsignmentCountLineUi =
        withField(field, value)

    private fun valueOf(field: CountField): BigDecimal = when (field) {
        CountField.CountedBack -> countedBack
        CountField.Collected -> collected
        CountField.Waste -> waste
        CountField.OwnUse -> ownUse
    }

    /** Stores the clamped value in [field] and marks the line as counted. */
    private fun withField(field: CountField, raw: BigDecimal): ConsignmentCountLineUi {
        // Both bump and set pass through here, so every stored count is clamped to the limits
        // taken from the line as it stood before this change.
        val value = limitsFor(field).clamp(raw)
        val next = when (field) {
            CountField.CountedBack -> copy(countedBack = value)
            CountField.Collected -> copy(collected = value)
            CountField.Waste -> copy(waste = value)
            CountField.OwnUse -> copy(ownUse = value)
        }
        // Set even when clamping left the value unchanged. A bump at a bound still marks the line
        // counted, so varianceQuantity stops being null.
        return next.copy(counted = true)
    }

    private companion object {
        /**
         * Divisor for the percent share, e.g. 4 sold x 2.50 x 30 = 300.00, / 100 = 3.00 at two
         * decimals.
         */
        val HUNDRED = BigDecimal(100)
    }
}
