package com.garnevel.retail.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import java.math.BigDecimal

/**
 * Change this line's quantity to [newQuantity], rescaling any embedded add-on items to the new
 * quantity. The unit [CartLine.price] is never changed here.
 */
internal fun CartLine.withQuantity(newQuantity: BigDecimal): CartLine =
    copy(
        quantity = newQuantity,
        addOnItems = rescaled(addOnItems, originalQuantity = quantity, newQuantity = newQuantity),
    )

/**
 * Return a copy of the state with [p] saved into the full catalog — replacing the product with the
 * same id in place, or appending it as a new one — and the category chips rebuilt from the sellable
 * products (so a new category shows up as a chip).
 */
internal fun PosUiState.withProductSaved(p: Product): PosUiState {
    // Replacing at the found index keeps the product's place in the list. Only the first product
    // with this id is replaced, and an unknown id is appended at the end.
    val updated = allProducts.indexOfFirst { it.productId == p.productId }.let { i ->
        if (i >= 0) allProducts.toMutableList().also { it[i] = p } else allProducts + p
    }
    // Chips are built only from products with canSell, so a product that can't be sold adds no
    // chip for its category.
    return copy(
        allProducts = updated,
        categories = categoryChips(updated.filter { it.canSell }.map { it.category }, ALL_CATEGORIES),
    )
}

/**
 * The quick-add sheet closed (Save or Cancel): clears [PosUiState.unknownScan].
 */
internal fun PosUiState.clearedQuickAdd(): PosUiState =
    copy(unknownScan = null)

/**
 * Record a scanned [term] that matched nothing and clear [PosUiState.lastScan], so the same unknown
 * code scanned again is treated as a new scan.
 */
internal fun PosUiState.withUnknownScan(term: String): PosUiState =
    copy(unknownScan = term, lastScan = "")

/** Sentinel "All" category chip. */
const val ALL_CATEGORIES = "All"
