package com.garnevel.retail.lite.ui.pos

import com.garnevel.feature.tax.TaxCalculator
import java.math.BigDecimal

/** A cart line's tax; [onTop] is the part that adds to the total. */
data class LiteLineTax(val tax: TaxCalculator.LineTax, val inclusive: Boolean) {
    /**
     * The full tax, even when it is already inside an inclusive price.
     */
    val amount: BigDecimal get() = tax.tax

    /** Portion ADDED to the total: zero for tax-inclusive prices (never double counted). */
    val onTop: BigDecimal get() = if (inclusive) BigDecimal.ZERO else tax.tax
}
