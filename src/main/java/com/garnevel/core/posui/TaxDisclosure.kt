package com.garnevel.core.posui

import com.garnevel.core.model.TaxScheme
import java.math.BigDecimal

/**
 * What a transaction's tax lines imply for the customer: money added on top
 * of the prices, money already inside the prices, and the scheme name the
 * screens should attribute it to.
 *
 * Lines that carry no tax are ignored, so a cart without tax yields
 * [hasTax] = false and callers should hide the disclosure entirely.
 */
data class TaxDisclosure(
    /** Tax added on top of the totals (ex-inclusive lines). */
    val added: BigDecimal = BigDecimal.ZERO,
    /** Tax already included in the totals (inclusive lines). */
    val included: BigDecimal = BigDecimal.ZERO,
    /** The scheme to name in copy — the only one present; null when mixed. */
    val scheme: TaxScheme? = null,
) {
    /**
     * Only positive amounts count. A cart whose tax sums to zero or less yields false, and the
     * disclosure is hidden.
     */
    val hasTax: Boolean get() = added.signum() > 0 || included.signum() > 0

    /** Total tax carried by the transaction, added or included. */
    val total: BigDecimal get() = added + included

    companion object {
        /**
         * Sums the tax carried by [lines]. [tax] is each line's tax amount,
         * [inclusive] whether it is inside the price, [scheme] its regime.
         * When the cart mixes schemes the summary keeps totals but drops the
         * name ([TaxDisclosure.scheme] null).
         */
        fun <T> of(
            lines: Iterable<T>,
            tax: (T) -> BigDecimal,
            inclusive: (T) -> Boolean,
            scheme: (T) -> TaxScheme,
        ): TaxDisclosure {
            var added = BigDecimal.ZERO
            var included = BigDecimal.ZERO
            // A set, so repeated lines of one scheme still count as a single scheme.
            val schemes = HashSet<TaxScheme>()
            for (line in lines) {
                val t = tax(line)
                // Zero-tax lines are skipped so their scheme cannot turn a single-scheme cart into
                // a mixed one. Negative amounts are not skipped.
                if (t.signum() == 0) continue
                if (inclusive(line)) included += t else added += t
                schemes += scheme(line)
            }
            // singleOrNull gives null both for mixed schemes and for no taxed lines; the latter
            // also has hasTax false.
            return TaxDisclosure(added, included, schemes.singleOrNull())
        }
    }
}
