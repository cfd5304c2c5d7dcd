package com.garnevel.coffee.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import java.math.BigDecimal
import java.util.UUID

/**
 * Choosing this value turns category filtering off.
 */
const val ALL_CATEGORIES = "All"

/** A cart line with its add-ons rescaled to a new quantity. */
fun CartLine.withQuantity(newQuantity: BigDecimal): CartLine =
    copy(
        quantity = newQuantity,
        addOnItems = addOnItems.rescaled(quantity, newQuantity)
    )

/** Replaces the add-ons on the cart line [lineId] with the result of [change]. */
fun PosUiState.changeAddOns(
    lineId: UUID,
    change: (List<AddOnItem>) -> List<AddOnItem>
): PosUiState =
    copy(cart = cart.map { if (it.lineId == lineId) it.copy(addOnItems = change(it.addOnItems)) else it })

/** Inserts or replaces [p] and rebuilds the category chips from sellable products. */
fun PosUiState.withProductSaved(p: Product): PosUiState {
    val idx = allProducts.indexOfFirst { it.productId == p.productId }
    // An existing product keeps its list position, and a new one goes at the end.
    val next = if (idx >= 0) allProducts.toMutableList().also { it[idx] = p } else allProducts + p
    // Only sellable products supply chips, so a category whose products are all unsellable loses
    // its chip.
    val cats = categoryChips(next.filter { it.canSell }.map { it.category }, ALL_CATEGORIES)
    return copy(allProducts = next, categories = cats)
}

/** Records an unknown scan as the pending quick-add barcode and clears the notice. */
fun PosUiState.withUnknownScan(term: String): PosUiState =
    copy(pendingQuickAddBarcode = term, notice = "")

/** Clears the pending quick-add barcode. */
fun PosUiState.clearedQuickAdd(): PosUiState = copy(pendingQuickAddBarcode = null)
