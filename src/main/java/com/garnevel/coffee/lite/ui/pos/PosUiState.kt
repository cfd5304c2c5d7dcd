/*
 * Holds the point-of-sale screen state as one immutable value and derives the visible catalog,
 * item count and money totals from it on every read. Nothing is cached, so each copy with a new
 * cart, search term or category yields fresh figures.
 */
package com.garnevel.coffee.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.posui.counter.matchesScanCode
import java.math.BigDecimal
import java.util.UUID

/** Point-of-sale screen state. */
data class PosUiState(
    val loading: Boolean = true,
    val allProducts: List<Product> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val takeaway: Boolean = false,
    val savedTickets: List<SavedTicket> = emptyList(),
    val savingTicket: Boolean = false,
    val barcode: String = "",
    val categories: List<String> = listOf(ALL_CATEGORIES),
    val selectedCategory: String = ALL_CATEGORIES,
    val cashier: String = "Cashier",
    val tillNo: String = "",
    val pendingOptionsProductId: UUID? = null,
    val pendingOpenAmountProductId: UUID? = null,
    val pendingQuickAddBarcode: String? = null,
    val notice: String = "",
    val orderNote: String = "",
    val addedTick: Int = 0,
    val addedName: String = ""
) {
    /**
     * Keeps only sellable products in the selected category whose name contains the trimmed term,
     * ignoring case, or whose scan code matches it; a blank term keeps all of them.
     */
    val visibleProducts: List<Product>
        get() {
            val q = barcode.trim()
            return allProducts.filter { p ->
                p.canSell &&
                    (selectedCategory == ALL_CATEGORIES || (p.category ?: "") == selectedCategory) &&
                    (q.isEmpty() || p.name.contains(q, ignoreCase = true) || p.matchesScanCode(q))
            }
        }

    /**
     * Each line counts as at least one item and fractional quantities are truncated, so 0.5 counts
     * 1 and 2.7 counts 2.
     */
    val itemCount: Int get() = cart.sumOf { it.quantity.toInt().coerceAtLeast(1) }
    val savedTicketCount: Int get() = savedTickets.size

    val total: BigDecimal get() = cart.fold(BigDecimal.ZERO) { a, l -> a + l.lineTotal }
    val discountTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { a, l -> a + l.discount }
    /**
     * Adds the summed discounts back onto the summed line totals, e.g. 9.00 + 1.00 gives 10.00.
     */
    val subtotal: BigDecimal get() = total + discountTotal

    /**
     * Several lines for one product collapse to a single id.
     */
    val inCartProductIds: Set<UUID>
        get() = cart.mapTo(HashSet()) { it.productId }
}
