package com.garnevel.retail.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.model.Tax
import com.garnevel.core.posui.counter.matchesScanCode
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * UI state for the PosScreen: catalogue, cart, saved tickets and the derived totals.
 *
 * Per-line tax is computed by [LiteTax] into [LiteLineTax] values; this state holds the raw
 * inputs and derives [taxTotal] and [total] from them.
 */
data class PosUiState(
    val loading: Boolean = true,
    val allProducts: List<Product> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val savedTickets: List<SavedTicket> = emptyList(),
    val savingTicket: Boolean = false,
    val barcode: String = "",
    val categories: List<String> = listOf("All"),
    val selectedCategory: String = "All",
    val cashier: String = "Cashier",
    val tillNo: String = "",
    /** Product whose Options wheel is currently open, or null. */
    val pendingOptionsProductId: UUID? = null,
    /** Open-amount product awaiting a keypad amount, or null. */
    val pendingOpenAmountProductId: UUID? = null,
    /** Typed barcode awaiting the quick-add prompt, or null. */
    val pendingQuickAddBarcode: String? = null,
    val notice: String = "",
    /** Bumped each time a product is added to the cart. */
    val addedTick: Int = 0,
    val addedName: String = "",
    /** Tax rules, keyed by id. */
    val taxRules: Map<UUID, Tax> = emptyMap(),
    /** Business date used for the tax calculation; defaults to today. */
    val businessDate: LocalDate = LocalDate.now(),
) {
    /** Tax resolved per line via [LiteTax] (cached after first read). */
    val lineTaxes: Map<UUID, LiteLineTax> by lazy {
        // The lazy delegate belongs to this instance, so each copy() recomputes the taxes from the
        // new cart and rules, while repeated reads on one state reuse the result. Being declared
        // in the body, it is left out of equals, hashCode and toString.
        LiteTax.taxes(
            cart = cart,
            products = allProducts,
            rules = { taxRules[it] },
            businessDate = businessDate,
        )
    }

    /**
     * Re-filtered on every read, with no caching.
     */
    val visibleProducts: List<Product>
        get() {
            // A blank or whitespace-only query matches every product.
            val q = barcode.trim()
            return allProducts.filter { p ->
                val inCat = selectedCategory == "All" ||
                    (p.category ?: "") == selectedCategory
                val matches = q.isEmpty() ||
                    p.name.contains(q, ignoreCase = true) ||
                    p.matchesScanCode(q)
                // Products that cannot be sold stay hidden even on an exact scan-code match.
                p.canSell && inCat && matches
            }
        }

    /**
     * Each line counts as at least one item, and toInt() truncates: a quantity of 0.5 counts as 1,
     * and 2.7 counts as 2.
     */
    val itemCount: Int get() = cart.sumOf { it.quantity.toInt().coerceAtLeast(1) }

    /** Sum of every line's tax amount. */
    val taxTotal: BigDecimal get() = lineTaxes.values.fold(BigDecimal.ZERO) { acc, t -> acc + t.amount }

    /** Sum of every line's total. */
    private val goodsTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.lineTotal }

    /** Cart total: every line's total plus the tax added on top. */
    val total: BigDecimal
        get() = goodsTotal +
            lineTaxes.values.fold(BigDecimal.ZERO) { acc, t -> acc + t.onTop }

    /** Sum of per-line discounts. */
    val discountTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.discount }

    /** Goods total with the discounts added back. */
    val subtotal: BigDecimal get() = goodsTotal + discountTotal

    /** Product ids currently in the cart. */
    val inCartProductIds: Set<UUID> get() = cart.mapTo(HashSet()) { it.productId }
}
