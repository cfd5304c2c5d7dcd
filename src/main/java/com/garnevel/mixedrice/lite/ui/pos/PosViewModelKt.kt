@file:JvmName("PosViewModelKt")

package com.garnevel.mixedrice.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import com.garnevel.core.model.usable
import java.math.BigDecimal
import java.util.UUID

const val ALL_CATEGORIES = "All"

/** Fallback portion options for products that define no usable presets of their own. */
val NASI_DEFAULT_PORTIONS: List<PortionPreset> = listOf(
    PortionPreset("Small", BigDecimal("0.8"), false, 0),
    PortionPreset("Normal", BigDecimal.ONE, true, 1),
    PortionPreset("Large", BigDecimal("1.5"), false, 2),
)

/**
 * Inside the argument list `quantity` is still the old value, so add-ons are rescaled from the old
 * quantity to the new one.
 */
internal fun CartLine.withQuantity(newQuantity: BigDecimal): CartLine = copy(
    quantity = newQuantity,
    // Rescale the add-ons in step with the quantity.
    addOnItems = addOnItems.rescaled(quantity, newQuantity),
)

/**
 * Applies [change] to the add-on list of the single cart line [lineId].
 */
internal fun PosUiState.changeAddOns(
    lineId: UUID,
    change: (List<AddOnItem>) -> List<AddOnItem>,
): PosUiState {
    // Lines with other ids pass through unchanged, so an unknown id leaves the cart equal.
    val updated = cart.map { line ->
        if (line.lineId == lineId) line.copy(addOnItems = change(line.addOnItems)) else line
    }
    return copy(cart = updated)
}

/** The product's usable portion presets, or [NASI_DEFAULT_PORTIONS] when it has none. */
internal fun portionPresetsFor(product: Product): List<PortionPreset> =
    product.portionPresets.usable().ifEmpty { NASI_DEFAULT_PORTIONS }

/**
 * Swaps [p] into the catalog (or appends it) and re-derives the category chips from the
 * sellable products of the new set.
 */
internal fun PosUiState.withProductSaved(p: Product): PosUiState {
    // Replacing in place keeps the product's position. toMutableList works on a copy, so the
    // previous state's list is untouched.
    val products = allProducts.indexOfFirst { it.productId == p.productId }.let { index ->
        if (index >= 0) allProducts.toMutableList().also { it[index] = p } else allProducts + p
    }
    // Only sellable products contribute categories, so a category whose products all have canSell
    // false gets no chip.
    val chips = products.filter { it.canSell }.map { it.category }.let { categoryChips(it, ALL_CATEGORIES) }
    return copy(allProducts = products, categories = chips)
}

/**
 * Surfaces a scan that matched nothing as the quick-add prompt with [term] prefilled, and clears
 * the search draft.
 */
internal fun PosUiState.withUnknownScan(term: String): PosUiState = copy(
    pendingQuickAddBarcode = term,
    barcode = "",
)

/** Clears the quick-add draft. */
internal fun PosUiState.clearedQuickAdd(): PosUiState =
    copy(pendingQuickAddBarcode = null)
