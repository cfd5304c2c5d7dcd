/*
 * Holds one immutable snapshot of the point-of-sale screen and works out the product grid, the
 * cart count and the money totals on each read, so they always follow the current cart and filter
 * fields.
 */
package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.posui.counter.matchesScanCode
import java.math.BigDecimal
import java.util.UUID

data class PosUiState(
    val loading: Boolean = true,
    val allProducts: List<Product> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val barcode: String = "",
    val categories: List<String> = listOf("All"),
    val selectedCategory: String = "All",
    val cashier: String = "Cashier",
    val tillNo: String = "",
    val activeTable: String? = null,
    val takeawayLabel: String? = null,
    val parking: Boolean = false,
    val parkingFailed: Boolean = false,
    val pendingOptionsProductId: UUID? = null,
    val pendingOpenAmountProductId: UUID? = null,
    val pendingQuickAddBarcode: String? = null,
    val notice: String = "",
    val addedTick: Int = 0,
    val addedName: String = "",
) {
    val visibleProducts: List<Product>
        get() {
            // The barcode text doubles as the search query, so either a scan code or part of a
            // name narrows the grid.
            val q = barcode.trim()
            return allProducts.filter { p ->
                val okCat = selectedCategory == "All" || (p.category ?: "") == selectedCategory
                val okSearch = q.isEmpty() || p.name.contains(q, ignoreCase = true) || p.matchesScanCode(q)
                p.canSell && okCat && okSearch
            }
        }

    // Each line counts as at least one item, even when its quantity truncates to zero.
    val itemCount: Int get() = cart.sumOf { it.quantity.toInt().coerceAtLeast(1) }

    /**
     * Folding from zero gives zero for an empty cart.
     */
    val total: BigDecimal
        get() = cart.fold(BigDecimal.ZERO) { acc, ln -> acc + ln.lineTotal }

    val discountTotal: BigDecimal
        get() = cart.fold(BigDecimal.ZERO) { acc, ln -> acc + ln.discount }

    /**
     * Adds discounts back onto the line totals, e.g. lines totalling 18 with 2 discount give 20.
     */
    val subtotal: BigDecimal
        get() = total + discountTotal

    /**
     * Several lines for one product collapse into one id.
     */
    val inCartProductIds: Set<UUID>
        get() = cart.mapTo(HashSet()) { it.productId }
}
