package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import java.math.BigDecimal
import java.util.UUID

/**
 * This is the catch-all label passed to categoryChips alongside the real categories.
 */
const val ALL_CATEGORIES = "All"

/** Sets the line's quantity to [newQuantity] and rescales its add-ons from the old quantity. */
fun CartLine.withQuantity(newQuantity: BigDecimal) =
    copy(quantity = newQuantity, addOnItems = addOnItems.rescaled(quantity, newQuantity))

/** Map one line's add-ons, leaving every other line untouched. */
fun PosUiState.changeAddOns(lineId: UUID, change: (List<AddOnItem>) -> List<AddOnItem>) =
    copy(cart = cart.map { ct -> if (ct.lineId == lineId) ct.copy(addOnItems = change(ct.addOnItems)) else ct })

/**
 * Upsert a saved product into the in-memory catalog and rebuild the category chips
 * from the sellable products. Replaces in place by id, appends if new.
 */
fun PosUiState.withProductSaved(p: Product): PosUiState {
    // This is -1 when the product is new. With duplicate ids, only the first match is replaced.
    val idx = allProducts.indexOfFirst { it.productId == p.productId }
    // Works on a mutable copy, so the current state's list is left unchanged.
    val updated = if (idx >= 0) allProducts.toMutableList().apply { set(idx, p) }
    else allProducts + p
    return copy(
        allProducts = updated,
        categoryChips = categoryChips(updated.filter(Product::canSell).map(Product::category), ALL_CATEGORIES),
    )
}

/** A scanned code matched no product: keep the code for a quick add and reset the status text. */
fun PosUiState.withUnknownScan(term: String) =
    copy(quickAddText = term, scanStatus = "")

/** Drop the pending quick-add code. */
fun PosUiState.clearedQuickAdd(): PosUiState =
    copy(quickAddText = null)
