package com.garnevel.feature.tax

import com.garnevel.core.model.LineItem
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Final-price tax and proportional apportionment of an order-level discount
 * over line items. Pure BigDecimal money math.
 *
 *  - order discount apportioned pro-rata over the participating lines:
 *      alloc_i = round(BillDiscount × B_i / ΣB)  [HALF_UP, 2dp],
 *      the largest-base line takes the remainder so Σ equals the discount
 *      (clamped to ΣB) exactly.
 *  - tax on a base B:
 *      inclusive: tax = B − B / (1 + Rate/100)
 *      exclusive: tax = B × Rate/100
 *
 * base=90, rate=6 → inclusive tax 5.09, exclusive tax 5.40
 */
object FinalPriceTax {

    private val HUNDRED = BigDecimal("100")
    /**
     * Inclusive tax divides by 1 + rate, which often has no terminating decimal (90 / 1.06).
     * Without a MathContext, BigDecimal.divide would throw.
     */
    private val DIV = MathContext.DECIMAL128

    /** Whole-Rate output VAT of taxable base B: inclusive peels it from B; exclusive multiplies on B. */
    fun taxOn(base: BigDecimal, ratePercent: BigDecimal, priceIncludesTax: Boolean): BigDecimal {
        // A non-positive rate or a zero base gives zero tax, but a negative base is still taxed.
        if (ratePercent.signum() <= 0 || base.signum() == 0) return BigDecimal.ZERO
        val r = ratePercent.divide(HUNDRED)
        // The result is not rounded: base 90 at rate 6 gives 90 − 84.9056… = 5.0943…
        return if (priceIncludesTax) base.subtract(base.divide(BigDecimal.ONE.add(r), DIV))
        else base.multiply(r)
    }

    /**
     * Generic proportional apportionment of an order-level discount across
     * [lines], weighted by [net]. Lines that are [eligible] with a positive
     * net take part; those [excluded] are left out unless that would leave
     * none, in which case all eligible lines take part again.
     */
    fun <T> apportion(
        lines: List<T>,
        billDiscount: BigDecimal,
        net: (T) -> BigDecimal,
        eligible: (T) -> Boolean = { true },
        excluded: (T) -> Boolean = { false },
    ): List<BigDecimal> {
        val n = lines.size
        val result = MutableList(n) { BigDecimal.ZERO }
        // A non-positive discount yields all zeros, one entry per line.
        if (billDiscount.signum() <= 0) return result
        val all = lines.indices.filter { eligible(lines[it]) && net(lines[it]).signum() > 0 }
        // Excluded lines drop out only while at least one other participant remains.
        val pool = all.filter { !excluded(lines[it]) }.ifEmpty { all }
        // With no participating line the discount is not allocated anywhere.
        if (pool.isEmpty()) return result
        val shares = pool.map { net(lines[it]) }
        val total = shares.fold(BigDecimal.ZERO) { a, b -> a.add(b) }
        val effDiscount = billDiscount.min(total) // clamp: can't apportion more than exist
        // maxBy keeps the first of equal shares. The pool is non-empty here, so it cannot throw.
        val remainderIdx = shares.indices.maxBy { shares[it] } // largest share takes the rounding remainder
        var allocated = BigDecimal.ZERO
        for (k in pool.indices) {
            if (k == remainderIdx) continue
            val a = effDiscount.multiply(shares[k]).divide(total, 2, RoundingMode.HALF_UP)
            result[pool[k]] = a
            allocated = allocated.add(a)
        }
        val ri = pool[remainderIdx]
        result[ri] = effDiscount.subtract(allocated) // Σ == effDiscount by construction
        return result
    }

    /**
     * Resets every line's billDiscountShare to zero, then apportions
     * [billDiscount] over the non-revoked, non-gift lines weighted by their
     * discountedAmount, leaving lines with a pass-through kind out where
     * possible. Returns a new list; input untouched.
     */
    fun apportion(lines: List<LineItem>, billDiscount: BigDecimal): List<LineItem> {
        // Works on copies with billDiscountShare zeroed, so the input list is never modified.
        val work = lines.map { it.copy(billDiscountShare = BigDecimal.ZERO) }

        // Revoked and gift lines never take part. Lines with a pass-through kind are the excluded
        // set.
        val allocs = apportion(work, billDiscount, { it.discountedAmount }, { !it.isRevoked && !it.isGift }, { it.passThroughKind != null })
        // Map back: stamp nonzero allocations onto billDiscountShare.
        return work.mapIndexed { i, it ->
            if (allocs[i].signum() != 0) it.copy(billDiscountShare = allocs[i]) else it
        }
    }

    /**
     * Recomputes a line's tax from its taxBase and taxRate. Lines without a
     * positive rate are returned unchanged. The tax is inclusive when
     * [LineItem.priceIncludesTax] is true, exclusive otherwise.
     */
    fun retax(line: LineItem): LineItem {
        val rate = line.taxRate
        // A zero or negative rate keeps the line's existing tax.
        if (rate.signum() <= 0) return line
        // A null priceIncludesTax counts as exclusive.
        val tax = taxOn(line.taxBase, rate, line.priceIncludesTax == true)
        return line.copy(
            tax = tax,
        )
    }

    /** apportion + retax in one pass. Convenience for full-order recompute. */
    fun apply(lines: List<LineItem>, billDiscount: BigDecimal): List<LineItem> =
        apportion(lines, billDiscount).map { retax(it) }
}
