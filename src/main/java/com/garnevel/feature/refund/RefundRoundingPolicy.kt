/*
 * Works out how much of a sale's cash rounding adjustment a return carries. forReceipt turns the
 * original receipt, the earlier returns and the selected lines into before-rounding totals and
 * passes them to calculateAdjustment. calculateAdjustment rounds the share that belongs to
 * everything returned so far and subtracts what earlier returns already took, so a return that
 * completes the sale brings the returns' adjustments up to the original one.
 */
package com.garnevel.feature.refund

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object RefundRoundingPolicy {
    fun forReceipt(
        original: Receipt,
        previous: Iterable<ReturnedReceipt>,
        selected: Iterable<ReturnedLineItem>,
        returnedBeforeRounding: BigDecimal = selected.fold(BigDecimal.ZERO) { total, item ->
            total + item.returnedSubTotalAfterTax
        },
    ): BigDecimal {
        if (original.roundingAdjustment.signum() == 0) return BigDecimal.ZERO
        // This list is built once so both folds below read the same items; each earlier return's
        // before-rounding amount is its items amount minus its own adjustment.
        val returns = previous.toList()
        val originalBeforeRounding = original.totalAfterTax - original.roundingAdjustment
        return calculateAdjustment(
            originalTotalBeforeRounding = originalBeforeRounding,
            originalAdjustment = original.roundingAdjustment,
            alreadyReturnedBeforeRounding = returns.fold(BigDecimal.ZERO) { total, item ->
                total + item.returnedItemsAmount - item.roundingAdjustment
            },
            alreadyReturnedAdjustment = returns.fold(BigDecimal.ZERO) { total, item ->
                total + item.roundingAdjustment
            },
            returnedBeforeRounding = returnedBeforeRounding,
        )
    }

    fun calculateAdjustment(
        originalTotalBeforeRounding: BigDecimal,
        originalAdjustment: BigDecimal,
        alreadyReturnedBeforeRounding: BigDecimal,
        alreadyReturnedAdjustment: BigDecimal,
        returnedBeforeRounding: BigDecimal,
    ): BigDecimal {
        if (originalAdjustment.signum() == 0 || returnedBeforeRounding.signum() == 0) {
            return BigDecimal.ZERO
        }
        require(originalTotalBeforeRounding.signum() > 0) {
            "Original total before rounding must be positive."
        }
        require(alreadyReturnedBeforeRounding.signum() >= 0 && returnedBeforeRounding.signum() >= 0) {
            "Returned amounts before rounding cannot be negative."
        }
        // The cap stops a return of more than the original total from scaling the adjustment past
        // the original.
        val returnedBefore =
            (alreadyReturnedBeforeRounding + returnedBeforeRounding)
                .min(originalTotalBeforeRounding)
        // Example: total 9.98 with adjustment 0.02; returning 4.99 gives 0.02 × 4.99 / 9.98 =
        // 0.01, while returning the other 4.99 reaches the full total, so the full 0.02 is used
        // and 0.02 − 0.01 = 0.01 is returned.
        val proportionalOriginal =
            if (returnedBefore.compareTo(originalTotalBeforeRounding) < 0) {
                originalAdjustment
                    .multiply(returnedBefore)
                    .divide(originalTotalBeforeRounding, MathContext.DECIMAL128)
                    .setScale(2, RoundingMode.HALF_UP)
            } else {
                originalAdjustment
            }
        return proportionalOriginal - alreadyReturnedAdjustment
    }
}
