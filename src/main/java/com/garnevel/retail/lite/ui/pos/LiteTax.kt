package com.garnevel.retail.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.model.Tax
import com.garnevel.feature.checkout.CartLineInput
import com.garnevel.feature.tax.TaxCalculator
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

/**
 * POS Lite tax: each line is taxed by its product's attached rule ([Product.taxId]);
 * no rule on the product → not taxed. The math is the shared [TaxCalculator].
 */
internal object LiteTax {

    /**
     * Tax for one line, or `null` when untaxed: product/rule missing, rule discontinued,
     * no tax computed, or the computed tax is zero.
     */
    fun lineTax(
        line: CartLine,
        product: Product?,
        rules: (UUID) -> Tax?,
        businessDate: LocalDate,
    ): LiteLineTax? {
        val taxId = product?.taxId ?: return null
        // A discontinued rule is treated the same as a missing one.
        val tax = rules(taxId)?.takeIf { !it.isDiscontinued } ?: return null
        val inclusive = product.priceAfterTax
        // The tax base is the clamped lineTotal, after add-ons and the flat discount.
        val lineTax = TaxCalculator.computeLineTax(
            tax = tax,
            base = line.lineTotal,
            date = businessDate,
            inclusiveOfPrice = inclusive,
        ) ?: return null
        // signum() is used so that a zero of any scale (0 or 0.00) counts as untaxed.
        if (lineTax.tax.signum() == 0) return null
        return LiteLineTax(lineTax, inclusive)
    }

    /** Taxes for every taxable line of [cart], keyed by line id. */
    fun taxes(
        cart: List<CartLine>,
        products: List<Product>,
        rules: (UUID) -> Tax?,
        businessDate: LocalDate,
    ): Map<UUID, LiteLineTax> {
        if (cart.isEmpty()) return emptyMap()
        // If two products share a productId, the last one in the list wins.
        val byProduct = products.associateBy { it.productId }
        // Lines with no matching product or no tax are left out of the map. A duplicate lineId
        // keeps the last entry.
        return cart.mapNotNull { line ->
            lineTax(line, byProduct[line.productId], rules, businessDate)?.let { line.lineId to it }
        }.toMap()
    }

    /**
     * Stamp [input] with its already-computed [tax]; a blank tax category code is sent as null.
     * Pass a null [tax] to leave [input] untouched.
     */
    fun withTax(input: CartLineInput, tax: LiteLineTax?): CartLineInput {
        if (tax == null) return input
        return input.copy(
            tax = tax.amount,
            taxRate = tax.tax.taxRate,
            taxScheme = tax.tax.taxScheme,
            taxCategoryCode = tax.tax.taxCategoryCode?.takeIf { it.isNotBlank() },
            priceIncludesTax = tax.inclusive,
        )
    }

    /** Rounds [amount] to 2 decimal places, HALF_UP. */
    fun toSen(amount: BigDecimal): BigDecimal = amount.setScale(2, RoundingMode.HALF_UP)
}
