package com.garnevel.core.fnbui

import com.garnevel.core.model.Product
import com.garnevel.core.model.Tax
import com.garnevel.feature.tax.TaxCalculator

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Tax for one line, or null when the line has no [Tax].
 * The price counts as tax-inclusive only when the [Product] says so.
 */
fun lineTax(
    tax: Tax?,
    product: Product?,
    base: BigDecimal,
    businessDate: LocalDate,
): TaxCalculator.LineTax? =
    tax?.let {
        // Only called when a Tax exists. A null product, or one without priceAfterTax set, treats
        // base as the pre-tax price.
        TaxCalculator.computeLineTax(
            tax = it,
            base = base,
            date = businessDate,
            inclusiveOfPrice = product?.priceAfterTax ?: false,
        )
    }
