package com.garnevel.feature.tax

import com.garnevel.core.model.Tax
import com.garnevel.core.model.TaxRateHistory
import com.garnevel.core.model.TaxScheme
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Pure per-line tax math: effective rate (time-aware [TaxRateHistory] override
 * of the parent [Tax.rate]), percentage normalization, and line-tax compute.
 */
object TaxCalculator {

    /** Computed tax for a single order line. */
    data class LineTax(
        val tax: BigDecimal,
        val taxRate: BigDecimal,
        val taxScheme: TaxScheme,
        val taxCategoryCode: String,
    )

    private val HUNDRED = BigDecimal("100")

    /**
     * A null string never matches.
     */
    private fun containsCi(s: String?, sub: String): Boolean =
        s != null && s.contains(sub, ignoreCase = true)

    /**
     * Percentage-style schemes store rate as a decimal fraction (0.06 = 6%).
     * A rate strictly between 0 and 1 is turned into whole-number percent (6)
     * when the scheme is MalaysianSst, MalaysianServiceTax or ThaiVat, or when
     * the code or name mentions SST or VAT. Anything else passes through.
     */
    fun normalizePercentageRate(
        rate: BigDecimal,
        code: String? = null,
        name: String? = null,
        scheme: TaxScheme? = null,
    ): BigDecimal {
        /**
         * Only rates strictly between 0 and 1 are candidates. A rate of 1 or more is taken as
         * already percent and stays as is.
         */
        if (rate.compareTo(BigDecimal.ZERO) <= 0 || rate.compareTo(BigDecimal.ONE) >= 0) return rate

        val isPercentScheme =
            scheme == TaxScheme.MalaysianSst ||
            scheme == TaxScheme.MalaysianServiceTax ||
            scheme == TaxScheme.ThaiVat

        /**
         * This is a case-insensitive substring match on either field. Either this or the scheme
         * check is enough.
         */
        val looksLikeSst =
            containsCi(code, "SST") || containsCi(code, "VAT") ||
            containsCi(name, "SST") || containsCi(name, "VAT")

        /**
         * For example, 0.06 × 100 = 6.00.
         */
        return if (isPercentScheme || looksLikeSst) rate.multiply(HUNDRED) else rate
    }

    /**
     * Effective rate for [tax] at [date]: the applicable [TaxRateHistory]
     * override for the date (latest effective-from on/before it, open-ended
     * or with effective-to on/after it) or the parent [Tax.rate],
     * percent-normalized.
     */
    fun getRate(tax: Tax, date: LocalDate): BigDecimal {
        // Among overlapping entries the latest effectiveFrom wins. On ties, the first in list
        // order is kept.
        val applicable = tax.rateHistory
            .filter { h ->
                val effectiveTo = h.effectiveTo
                // Both bounds are inclusive, and a null effectiveTo means open-ended.
                h.effectiveFrom <= date && (effectiveTo == null || effectiveTo >= date)
            }
            .maxByOrNull { it.effectiveFrom }
        // Without a matching history entry the parent rate is used. Either source is normalized
        // the same way.
        val rate = applicable?.rate ?: tax.rate
        return normalizePercentageRate(rate, tax.code, tax.name, tax.scheme)
    }

    /**
     * Computes exclusive tax for a line. Returns null for a tax applied on the
     * receipt. Considers time-based rates via [getRate]. [taxableAmount]
     * overrides the taxable base; null = [base].
     */
    fun computeLineTax(
        tax: Tax,
        base: BigDecimal,
        date: LocalDate,
        taxableAmount: BigDecimal? = null,
    ): LineTax? {
        // This is checked before any rate lookup.
        if (tax.applyOnReceipt) return null // receipt-level only, never line tax
        val rate = getRate(tax, date)
        // A supplied taxableAmount replaces base outright, even when it is zero.
        val taxable = taxableAmount ?: base
        // The tax is always exclusive here, returned unrounded, and tagged with tax.code as its
        // category.
        return LineTax(FinalPriceTax.taxOn(taxable, rate, false), rate, tax.scheme, tax.code)
    }

    /**
     * Computes tax for a line with an explicit inclusive-of-price flag.
     * Exclusive ⇒ the tax is added on the base; inclusive ⇒ the tax is backed
     * out of the already-inclusive base.
     */
    fun computeLineTax(
        tax: Tax,
        base: BigDecimal,
        date: LocalDate,
        inclusiveOfPrice: Boolean,
        taxableAmount: BigDecimal? = null,
    ): LineTax? {
        if (tax.applyOnReceipt) return null // receipt-level only, never line tax
        val rate = getRate(tax, date)
        val taxable = taxableAmount ?: base
        // Inclusive backs the tax out of the taxable amount: 106 at rate 6 gives 106 − 100 = 6.
        return LineTax(FinalPriceTax.taxOn(taxable, rate, inclusiveOfPrice), rate, tax.scheme, tax.code)
    }
}
