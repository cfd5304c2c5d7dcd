/*
 * Holds the product-options dialog's form state as an immutable value, and derives every preview
 * from it each time a getter is read, since none of those results are cached. Variance picks are
 * kept as counts per variance id, and add-ons are kept as decimal quantities per add-on id.
 * Configured lines are built from these maps through ProductOptionsAssembler, together with the
 * product, base price and quantity. The estimated total then subtracts either a percent or a fixed
 * discount from those lines.
 */
package com.garnevel.retail.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.ProductOptionsAssembler.ChoiceProblem
import com.garnevel.feature.checkout.VarianceGroup
import com.garnevel.feature.checkout.VarianceOptionView
import java.math.BigDecimal
import java.math.BigDecimal.ONE
import java.math.BigDecimal.ZERO
import java.math.MathContext
import java.util.UUID

/** UI-facing form state for the product-options dialog. */
data class ProductOptionsUiState(
    val loading: Boolean = true,
    val editing: Boolean = false,
    val editingDiscount: BigDecimal = ZERO,
    val editingPercent: BigDecimal? = null,
    val product: Product? = null,
    val productName: String = "",
    val basePrice: BigDecimal = ZERO,
    val varianceGroups: List<VarianceGroup> = emptyList(),
    val addOnGroups: List<AddOnGroup> = emptyList(),
    val varianceCounts: Map<UUID, Int> = emptyMap(),
    val addOnQty: Map<UUID, BigDecimal> = emptyMap(),
    val quantity: BigDecimal = ONE,
    val validationError: String = "",
    val validationShown: Boolean = false,
    val validationProblem: ChoiceProblem? = null,
    val missing: Boolean = false,
    val done: Boolean = false,
) {
    /** The counter group padded to the base price; null while editing. */
    private val counterGroup: VarianceGroup?
        get() = if (editing) null else ProductOptionsAssembler.padGroup(basePrice, varianceGroups)

    /** The padded counter group's id. */
    val counterGroupId: UUID? get() = counterGroup?.groupId

    fun isVarianceSelected(productVarianceId: UUID): Boolean = varianceCount(productVarianceId) > 0
    /**
     * An id missing from the map counts as zero, so it reads the same as an option that was never
     * chosen.
     */
    fun varianceCount(productVarianceId: UUID): Int = varianceCounts[productVarianceId] ?: 0
    val selectedVarianceIds: Set<UUID> get() = ProductOptionsAssembler.selectedIds(varianceCounts)
    /**
     * An add-on missing from the map has a quantity of zero.
     */
    fun addOnQuantity(addOnId: UUID): BigDecimal = addOnQty[addOnId] ?: ZERO

    /** The counter group's options with a positive punch count, paired with that count. */
    val punchedOptions: List<Pair<VarianceOptionView, Int>>
        get() {
            // Returns nothing while editing, or when padGroup gives no group.
            val group = counterGroup ?: return emptyList()
            return group.options.mapNotNull { option ->
                val n = varianceCount(option.productVarianceId)
                // Options with a zero count are dropped, so only picked options are paired.
                if (n > 0) option to n else null
            }
        }

    /** Sum of price times count over the punched options. */
    val punchedSubtotal: BigDecimal
        get() = punchedOptions.fold(ZERO) { sum, (option, n) ->
            sum.add(option.price.multiply(BigDecimal.valueOf(n.toLong())))
        }

    val configuredLines: List<ConfiguredLine>
        get() {
            // Until a product is loaded, there are no lines to configure.
            val p = product ?: return emptyList()
            val items = ProductOptionsAssembler.addOnItems(addOnGroups, addOnQty)
            return ProductOptionsAssembler.configureAll(p, basePrice, varianceGroups, varianceCounts, items, quantity)
        }

    /** Preview total of the configured lines, net of the percent or fixed discount, never below zero. */
    val estimatedLineTotal: BigDecimal
        get() {
            // The getter rebuilds the lines on every access, so the result is read once here.
            val lines = configuredLines
            val gross = ProductOptionsAssembler.previewTotal(lines)
            // A set percent replaces the fixed amount. For example, a gross of 50 at 10 percent
            // gives a discount of 5.
            val discount = editingPercent?.let { gross.multiply(it.divide(BigDecimal("100"), MathContext.DECIMAL128)) }
                ?: editingDiscount
            // Clamps the result, so a gross of 20 with a fixed discount of 25 gives 0.
            return gross.subtract(discount).max(ZERO)
        }
}
