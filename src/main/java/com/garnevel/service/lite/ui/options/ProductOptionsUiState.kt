/*
 * Holds the immutable snapshot the product options sheet renders. It covers loading and outcome
 * flags, the product's name and base price, its variance and add-on groups, and the user's current
 * picks. Picks are kept as maps keyed by group or add-on id, and the helpers below read them so
 * callers never see a missing entry as null.
 */
package com.garnevel.service.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.VarianceGroup
import java.math.BigDecimal
import java.util.UUID

/**
 * UI state for the product options sheet.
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
    /** varianceGroup.id -> selected productVariance.id. */
    val selectedVariance: Map<UUID, UUID> = emptyMap(),
    /** addOn.id -> qty (missing = 0). */
    val addOnQty: Map<UUID, BigDecimal> = emptyMap(),
    val quantity: BigDecimal = BigDecimal.ONE,
    val validationError: String = "",
    val validationShown: Boolean = false,
    val validationProblem: ProductOptionsAssembler.ChoiceProblem? = null,
    val missing: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Rebuilt from the map's values on every access, so it holds each chosen variance once; the
     * map itself allows at most one pick per group.
     */
    val selectedVarianceIds: Set<UUID> get() = selectedVariance.values.toHashSet()

    fun isVarianceSelected(productVarianceId: UUID): Boolean =
        productVarianceId in selectedVarianceIds

    /**
     * A missing key reads as zero, so an add-on never touched looks the same as one switched off.
     */
    fun addOnQuantity(addOnId: UUID): BigDecimal = addOnQty[addOnId] ?: BigDecimal.ZERO
}
