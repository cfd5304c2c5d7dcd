/*
 * Holds the point-of-sale screen's state as one immutable value and works out what the screen
 * shows from it. The product list is narrowed by the selected category and by the barcode field,
 * which also serves as free-text search. Counts and money totals are recomputed from the cart
 * lines on every read, so they always follow the current cart.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.posui.counter.matchesScanCode
import java.math.BigDecimal
import java.util.UUID

data class PosUiState(
    val loading: Boolean = true,
    val allProducts: List<Product> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val takeaway: Boolean = false,
    val barcode: String = "",

    val categories: List<String> = listOf("All"),
    val selectedCategory: String = "All",

    val cashier: String = "Cashier",
    val tillNo: String = "",

    val activeQueue: String? = null,
    val nextQueue: String? = null,

    val cartSheetRequested: Boolean = false,
    val busy: Boolean = false,
    val queueError: Boolean = false,

    val pendingOptionsProductId: UUID? = null,
    val pendingOpenAmountProductId: UUID? = null,
    val pendingQuickAddBarcode: String? = null,
    val notice: String = "",

    val addedTick: Int = 0,
    val addedName: String = "",
) {
    val visibleProducts: List<Product>
        get() {
            val q = barcode.trim()
            // Only sellable products pass, and both the category and search filters must also
            // accept them.
            return allProducts.filter { p ->
                val catOk = selectedCategory == "All" || (p.category ?: "") == selectedCategory
                // A blank or whitespace-only search accepts everything; otherwise the name matches
                // case-insensitively or a scan code matches.
                val searchOk = q.isEmpty() || p.name.contains(q, ignoreCase = true) || p.matchesScanCode(q)
                p.canSell && catOk && searchOk
            }
        }

    /** The active queue number, or the next one when none is active. */
    val queueNumber: String? get() = activeQueue ?: nextQueue

    /**
     * Each line counts at least once, and toInt drops any fraction, so a quantity of 0.5 counts 1
     * and 2.7 counts 2.
     */
    val itemCount: Int get() = cart.sumOf { it.quantity.toInt().coerceAtLeast(1) }
    val total: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.lineTotal }
    val discountTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.discount }
    /**
     * Adds the discounts back onto the total, so a total of 9.00 with 1.00 of discounts gives
     * 10.00.
     */
    val subtotal: BigDecimal get() = total + discountTotal

    val inCartProductIds: Set<UUID> get() = cart.mapTo(HashSet()) { it.productId }
}
