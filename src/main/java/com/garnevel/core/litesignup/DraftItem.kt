package com.garnevel.core.litesignup

import java.math.BigDecimal

/**
 * One row in the item review. Pure data; edits produce copies.
 *
 * [priceText] stays a String while being typed; [price] is its parsed value.
 */
data class DraftItem(
    val key: String,
    val name: String,
    val category: String,
    val priceText: String,
    val selected: Boolean,
    val check: Boolean,
    val source: DraftSource,
    val choices: List<ChoiceGroup> = emptyList(),
    val onKhaiDelivery: Boolean = true,
    /** Optional local product-photo path. Default = none. */
    val photoPath: String? = null,
    /** Optional barcode; default absent. */
    val barcode: String? = null,
    /** "Keep away from children". */
    val restricted: Boolean = false,
    /** Optional one-line description. */
    val description: String? = null,
) {
    /** The typed price, parsed by [SignUpRules.parsePrice]. */
    val price: BigDecimal? get() = SignUpRules.parsePrice(priceText)
}
