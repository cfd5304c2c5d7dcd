package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.categoryChips
import com.garnevel.core.model.rescaled
import java.math.BigDecimal
import java.util.UUID

/** Label of the category chip that stands for all categories. */
const val ALL_CATEGORIES = "All"

/** Updates line quantity and rescales the add-on items from the old quantity to the new one. */
fun CartLine.withQuantity(newQuantity: BigDecimal): CartLine =
    copy(quantity = newQuantity, addOnItems = addOnItems.rescaled(quantity, newQuantity))

/** Rewrites the add-on items of a single line, leaving the rest of the cart untouched. */
fun PosUiState.changeAddOns(
    lineId: UUID,
    change: (List<AddOnItem>) -> List<AddOnItem>
): PosUiState {
    // Only the line with a matching id changes; an unknown id leaves every line as it was.
    return copy(cart = cart.map { line ->
        if (line.lineId == lineId) line.copy(addOnItems = change(line.addOnItems)) else line
    })
}

/** Replaces the product with the same id, or appends it, and rebuilds the category chips
 *  from the products that can be sold. */
fun PosUiState.withProductSaved(p: Product): PosUiState {
    val products = allProducts.toMutableList().let { list ->
        val i = list.indexOfFirst { it.productId == p.productId }
        // A known id is replaced in place, so list order stays stable; a new id goes at the end.
        if (i >= 0) list[i] = p else list += p
        list
    }
    // Chips come only from sellable products, so a category with none of them loses its chip.
    val saleableProducts = products.filter { it.canSell }
    return copy(
        allProducts = products,
        categories = categoryChips(saleableProducts.map { it.category }, ALL_CATEGORIES)
    )
}

/** Records the unknown scanned term and clears the search text. */
fun PosUiState.withUnknownScan(term: String): PosUiState =
    copy(pendingQuickAddBarcode = term, barcode = "")

/** Clears the unknown scan term. */
fun PosUiState.clearedQuickAdd(): PosUiState = copy(pendingQuickAddBarcode = null)
