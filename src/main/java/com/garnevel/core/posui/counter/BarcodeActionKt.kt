@file:JvmName("BarcodeActionKt")

package com.garnevel.core.posui.counter

import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType

/**
 * Decide the barcode action for [exact], the exact product the scan resolved to
 * (or null when nothing matched exactly). [priceCheckMode] takes precedence so
 * hunting a price never adds a line; otherwise a product with option sets, or
 * with sales channels when [offersSalesChannels] is set, opens its options, and
 * a plain product adds directly. [ProductType.OpenNonGoods] keys a price first.
 */
fun resolveBarcodeAction(
    priceCheckMode: Boolean,
    exact: Product?,
    offersSalesChannels: Boolean = false,
): BarcodeAction = when {
    // Price-check is tested first, so a scan in that mode never reaches the add or options
    // branches, even for a product with options.
    priceCheckMode -> if (exact != null) BarcodeAction.PriceCheck else BarcodeAction.Unresolved
    exact == null -> BarcodeAction.Unresolved
    // Options win over OpenNonGoods, so an open non-goods product that has option sets opens
    // options rather than the amount pad.
    exact.hasOptions || (offersSalesChannels && exact.hasSalesChannels) -> BarcodeAction.OpenOptions
    exact.type == ProductType.OpenNonGoods -> BarcodeAction.OpenAmountPad
    else -> BarcodeAction.AddToCart
}

/**
 * Resolve a typed/scanned search query to ONE exact sellable product, or null. Precedence:
 * exact product code → exact SKU → a linked alternate barcode → (couldn't resolve).
 * Deliberately never a "contains" / fuzzy match, so a scanned code can't silently
 * resolve to the wrong product.
 */
fun List<Product>.resolveScanTerm(term: String): Product? {
    val q = term.trim()
    if (q.isEmpty()) return null
    // Each tier scans the whole list before the next tier runs. A code match on any product beats
    // a SKU match on an earlier one, and unsellable products are skipped at every tier.
    return firstOrNull { it.canSell && it.code.equals(q, true) }
        ?: firstOrNull { it.canSell && it.sku?.equals(q, true) == true }
        ?: firstOrNull { p ->
            p.canSell && p.alternateBarcodes.any { it.barcode.trim().equals(q, true) }
        }
}

/** True when [term] exactly matches this product's code, SKU, or a linked alternate barcode. */
fun Product.matchesScanCode(term: String): Boolean {
    // Unlike resolveScanTerm, this ignores canSell, so an unsellable product can still match.
    val q = term.trim()
    if (q.isEmpty()) return false
    return code.equals(q, true) ||
        sku?.equals(q, true) == true ||
        alternateBarcodes.any { it.barcode.trim().equals(q, true) }
}
