package com.garnevel.feature.checkout

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ProductVariance

import java.math.BigDecimal

/**
 * Folds a resolved variant selection into the sale line it was added to.
 *
 * The selected variances' selling and buying prices are summed onto the line, their codes are
 * joined into the line's code, and their first options are listed in the description.
 */
object LineVarianceApplier {

    fun apply(line: LineItem, productName: String, variances: List<ProductVariance>?): LineItem {
        // With no variances, the prices, code and description stay, but varianceCodes are cleared.
        if (variances.isNullOrEmpty()) return line.copy(varianceCodes = emptyList())
        // A null price counts as zero. The sum replaces the line's price rather than adding to it.
        val sellingTotal = variances.fold(BigDecimal.ZERO) { acc, v -> acc + (v.selling ?: BigDecimal.ZERO) }
        val buyingTotal = variances.fold(BigDecimal.ZERO) { acc, v -> acc + (v.buying ?: BigDecimal.ZERO) }

        // One code per variance that has a non-blank code; the line keeps its own code when none do.
        val codes = variances.mapNotNull { it.code?.takeIf { c -> c.isNotBlank() } }
        // Only each variance's first option is used, and blanks are skipped.
        val options = variances.mapNotNull { v -> v.options.firstOrNull()?.option?.takeIf { it.isNotBlank() } }
        // varianceCodes receives the variance codes, not the option labels. Codes "A" and "B" give the
        // code "A/B".
        return line.copy(
            unitPrice = sellingTotal,
            costPrice = buyingTotal,
            description = if (options.isNotEmpty()) "$productName (${options.joinToString(", ")})" else line.description,
            code = codes.takeIf { it.isNotEmpty() }?.joinToString("/") ?: line.code,
            varianceCodes = codes,
        )
    }
}
