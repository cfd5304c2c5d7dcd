/*
 * Holds the options screen state as an immutable value that the view model replaces whole through
 * copy. selectedVariance maps a variance group id to the chosen product variance id, so each group
 * has at most one pick. addOnQty maps an add-on id to its quantity, and derived helpers read both
 * maps.
 */
package com.garnevel.mixedrice.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.VarianceGroup

import java.math.BigDecimal
import java.util.UUID

/**
 * Product configuration screen state.
 */
data class ProductOptionsUiState(
    val loading: Boolean = true,
    val editing: Boolean = false,
    val editingDiscount: BigDecimal = BigDecimal.ZERO,
    val editingPercent: BigDecimal? = null,
    val productName: String = "",
    val basePrice: BigDecimal = BigDecimal.ZERO,
    val varianceGroups: List<VarianceGroup> = emptyList(),
    val addOnGroups: List<AddOnGroup> = emptyList(),
    val selectedVariance: Map<UUID, UUID> = emptyMap(),
    val addOnQty: Map<UUID, BigDecimal> = emptyMap(),
    val quantity: BigDecimal = BigDecimal.ONE,
    val validationError: String = "",
    val validationShown: Boolean = false,
    val validationProblem: ProductOptionsAssembler.ChoiceProblem? = null,
    val missing: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Rebuilt from the map's values on every access, so each isVarianceSelected call builds a
     * fresh set.
     */
    val selectedVarianceIds: Set<UUID> get() = selectedVariance.values.toHashSet()
    fun isVarianceSelected(productVarianceId: UUID): Boolean =
        productVarianceId in selectedVarianceIds

    /**
     * Absent keys read as zero, so an untouched add-on and one decremented to zero look the same
     * to callers.
     */
    fun addOnQuantity(addOnId: UUID): BigDecimal = addOnQty[addOnId] ?: BigDecimal.ZERO
}
