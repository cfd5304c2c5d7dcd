/*
 * Holds one immutable snapshot of the options screen: loaded product data, the chosen variance per
 * group, add-on quantities keyed by add-on id, the line quantity and validation flags. The helpers
 * below read selections so that a missing map entry counts as not selected or zero.
 */
package com.garnevel.coffee.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.VarianceGroup
import java.math.BigDecimal
import java.util.UUID

/** Configurator UI state. Immutable snapshot for Compose. */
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
    val done: Boolean = false
) {
    /**
     * Recomputed on each access from the per-group map, which holds at most one variance id per
     * group; isVarianceSelected rebuilds this set on every call.
     */
    val selectedVarianceIds: Set<UUID> get() = selectedVariance.values.toHashSet()

    fun isVarianceSelected(productVarianceId: UUID): Boolean =
        selectedVarianceIds.contains(productVarianceId)

    /**
     * An id with no entry reads as zero, so callers never need to tell an absent add-on from one
     * set to zero.
     */
    fun addOnQuantity(addOnId: UUID): BigDecimal = addOnQty[addOnId] ?: BigDecimal.ZERO
}
