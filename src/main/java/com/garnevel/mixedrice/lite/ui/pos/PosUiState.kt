/*
 * Holds one immutable snapshot of a point-of-sale screen: catalogue, cart, saved tickets, search
 * text and pending dialogs. Totals and the filtered product list are recomputed on each access, so
 * a copy with a new cart or filter updates them too.
 */
package com.garnevel.mixedrice.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.posui.counter.matchesScanCode
import java.math.BigDecimal
import java.util.HashSet
import java.util.UUID

data class PosUiState(
    val loading: Boolean = true,
    val allProducts: List<Product> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val takeaway: Boolean = false,
    val savedTickets: List<SavedTicket> = emptyList(),
    val savingTicket: Boolean = false,
    val barcode: String = "",
    val categories: List<String> = listOf("All"),
    val selectedCategory: String = "All",
    val cashier: String = "Cashier",
    val tillNo: String = "",
    val pendingOptionsProductId: UUID? = null,
    val pendingOpenAmountProductId: UUID? = null,
    val pendingQuickAddBarcode: String? = null,
    val notice: String = "",
    val addedTick: Int = 0,
    val addedName: String = "",
) {
    /**
     * Products matching the active search text (contained anywhere in the name,
     * case-insensitive, or matching the product's scan code) and the active category
     * filter. Hidden (`canSell == false`) items are excluded entirely.
     */
    val visibleProducts: List<Product> get() {
        // Trimming makes whitespace-only input count as empty, which shows every sellable product
        // in the category.
        val q = barcode.trim()
        return allProducts.filter { product ->
            val inCategory = selectedCategory == "All" ||
                (product.category ?: "") == selectedCategory
            val matchesSearch = q.isEmpty() ||
                product.name.contains(q, ignoreCase = true) ||
                product.matchesScanCode(q)
            product.canSell && inCategory && matchesSearch
        }
    }

    /**
     * Quantity is truncated and raised to at least 1, so 0.5 counts as one item and 2.7 as two.
     */
    val itemCount: Int get() = cart.sumOf { it.quantity.toInt().coerceAtLeast(1) }

    val savedTicketCount: Int get() = savedTickets.size

    val total: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.lineTotal }

    val discountTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.discount }

    /**
     * Total 9.00 with discounts of 1.00 gives a subtotal of 10.00.
     */
    val subtotal: BigDecimal get() = total + discountTotal

    /** Product IDs currently in the cart. */
    val inCartProductIds: Set<UUID> get() = cart.mapTo(HashSet()) { it.productId }
}
