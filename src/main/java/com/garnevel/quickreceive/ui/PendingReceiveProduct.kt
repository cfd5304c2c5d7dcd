package com.garnevel.quickreceive.ui

import java.math.BigDecimal
import java.util.UUID

/**
 * A product waiting to be received, with how it is packed and priced.
 */
data class PendingReceiveProduct(
    val productId: UUID,
    val barcode: String,
    val productCode: String,
    val productName: String,
    val unit: String,
    /** Cost per unit. */
    val unitCost: BigDecimal,
    val isNew: Boolean,
    /** > 1 = it comes as a pack of that many units. */
    val packFactor: Int = 1,
    val packLabel: String? = null,
    /** Our own selling price, or null when there is none. */
    val sellingPrice: BigDecimal? = null,
    /** The selling price the vendor puts on it. */
    val vendorSellingPrice: BigDecimal? = null,
) {
    /**
     * A packFactor of 1, zero or negative all count as loose, so describe() prints the plain
     * quantity. With packFactor 12, describe(3) multiplies 3 × 12 and shows 36 units.
     */
    val isPack get() = packFactor > 1

    /** The price this receipt uses — the vendor's price wins, our selling price is the fallback. */
    val effectivePrice: BigDecimal? get() = vendorSellingPrice ?: sellingPrice

    /** The vendor's price disagrees with ours (or we have none). */
    val isPriceChanged: Boolean
        get() = vendorSellingPrice != null
            && vendorSellingPrice.compareTo(sellingPrice ?: BigDecimal(-1)) != 0

    /** "2 box = 24 pcs" — or just "3 pcs" for something that comes loose. */
    fun describe(quantity: Int): String =
        if (isPack) "$quantity ${packLabel ?: "pack"} = ${quantity * packFactor} $unit"
        else "$quantity $unit"
}
