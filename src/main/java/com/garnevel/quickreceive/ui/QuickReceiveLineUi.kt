/*
 * Holds one product line of a quick receive for display, and derives its signed net quantity, the
 * price to show and the line's value at that price.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.QuickReceiveMatchSuggestion
import com.garnevel.core.stockops.Uuid7
import java.math.BigDecimal
import java.util.UUID

data class QuickReceiveLineUi(
    val productId: UUID,
    val barcode: String,
    val productCode: String,
    val productName: String,
    val rawProductText: String? = null,
    val unit: String,
    val unitCost: BigDecimal,
    val expectedQuantity: BigDecimal = BigDecimal.ZERO,
    val quantity: Int,
    val isNew: Boolean,
    val kind: QuickReceiveLineKind = QuickReceiveLineKind.Receive,
    val matchStatus: String = "Matched",
    val lineId: UUID = Uuid7.next(),
    val sellingPrice: BigDecimal? = null,
    val vendorSellingPrice: BigDecimal? = null,
    val returnQuantity: Int = 0,
    val expectedReturnQuantity: BigDecimal = BigDecimal.ZERO,
    val catalogueCost: BigDecimal? = null,
    val matchScore: Int? = null,
    val suggestions: List<QuickReceiveMatchSuggestion> = emptyList()
) {
    /**
     * Negates the given count for Return lines, so a quantity of 3 becomes -3; other kinds keep it
     * as given.
     */
    fun signedQuantity(value: Int = quantity): Int =
        if (kind == QuickReceiveLineKind.Return) -value else value

    /**
     * Return lines count their whole quantity as outgoing; other lines subtract returnQuantity, so
     * 10 with 2 returned gives 8.
     */
    val netQuantity: Int
        get() = if (kind == QuickReceiveLineKind.Return) -quantity
        else quantity - returnQuantity

    val displayPrice: BigDecimal get() = vendorSellingPrice ?: sellingPrice ?: unitCost

    // A vendor price with no known selling price also counts as a change.
    val isPriceChanged: Boolean
        get() = vendorSellingPrice != null && vendorSellingPrice.compareTo(sellingPrice ?: BigDecimal(-1)) != 0

    /**
     * Uses the net quantity, so a Return line of 3 at price 5 gives -15.
     */
    val displayValue: BigDecimal get() = displayPrice * netQuantity.toBigDecimal()
}
