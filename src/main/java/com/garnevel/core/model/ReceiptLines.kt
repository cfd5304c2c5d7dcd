package com.garnevel.core.model

import java.math.BigDecimal
import java.util.LinkedHashMap

/**
 * Collapses receipt lines to one row per item: same product, price, description, portion, tax
 * settings and unit of measure.
 *
 * The folded line keeps the first line's fields and sums quantity, tax, bill discount share and
 * taxable amount over the folded lines. The folded line is marked sent-to-kitchen only when every
 * folded line was; otherwise the flag is cleared. The taxable amount stays null unless at least one
 * folded line carries one.
 *
 * Non-destructive: [items] is never mutated. Lines that cannot fold (see [foldKey]) are kept
 * individually, keyed by their own line id.
 */
fun consolidateReceiptLines(items: List<LineItem>): List<LineItem> {
    // Empty and single-line lists come back as the same list instance, not a copy.
    if (items.size < 2) return items
    // Insertion order keeps each group where its first line appeared, so receipt order survives
    // folding.
    val groups = LinkedHashMap<Any, MutableList<LineItem>>()
    for (item in items) {
        groups.getOrPut(foldKey(item) ?: item.lineItemId) { mutableListOf() }.add(item)
    }
    return groups.values.map { group ->
        if (group.size == 1) {
            group[0]
        } else {
            val first = group[0]
            // Every other field, including the line id, comes from the first line. Example:
            // quantities 1 and 2 with tax 0.06 and 0.12 give quantity 3 and tax 0.18.
            first.copy(
                quantity = group.fold(BigDecimal.ZERO) { acc, line -> acc + line.quantity },
                tax = group.fold(BigDecimal.ZERO) { acc, line -> acc + line.tax },
                billDiscountShare = group.fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare },
                isSentToKitchen = if (group.all { it.isSentToKitchen == true }) true else null,
                taxableAmount = group
                    .mapNotNull { it.taxableAmount }
                    .fold(BigDecimal.ZERO) { acc, amount -> acc + amount }
                    .takeIf { group.any { line -> line.taxableAmount != null } },
            )
        }
    }
}

/**
 * Key under which equal lines fold together, or null for lines that must never combine:
 * lines with add-ons, variance codes, a discount or price adjustment, gift/market-price/bundle
 * lines, revoked lines, jewellery lines, lines with a guest number or notes, lot or batch picks,
 * service-package and service-provider links, and lines without a product.
 */
private fun foldKey(item: LineItem): List<Any?>? {
    // signum ignores scale, so a discount of 0.00 still counts as none.
    val excluded = item.addOnItems.isNotEmpty() ||
        item.productId == EMPTY_UUID ||
        item.varianceCodes.isNotEmpty() ||
        item.discount.signum() != 0 ||
        item.priceAdjustment.signum() != 0 ||
        item.isGift ||
        item.isMarketPrice ||
        item.isBundleParent ||
        item.isBundleComponent ||
        item.isRevoked ||
        item.jewellery != null ||
        !item.notes.isNullOrBlank() ||
        item.guestNo != null ||
        item.inventoryLotId != null ||
        !item.batchNo.isNullOrBlank() ||
        item.servicePackageBalanceId != null ||
        item.serviceProviderId != null
    // Keys compare by list equality and BigDecimal.equals is scale-sensitive, so unit prices 1.0
    // and 1.00 stay on separate lines.
    return if (excluded) null else listOf(
        item.productId,
        item.unitPrice,
        item.description.orEmpty(),
        item.portionMultiplier,
        item.portionLabel.orEmpty(),
        item.taxRate,
        item.priceIncludesTax,
        item.uomType,
    )
}
