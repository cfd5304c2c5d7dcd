/*
 * A per-day record of one stall product that derives quantities and money from its stored counts
 * and prices. Sold quantity feeds revenue and cost, which give gross profit; consignment items
 * reuse it for settlement and commission.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class StallDayItem(
    val productId: UUID = EMPTY_UUID,
    val productName: String = "",
    val unit: String = "",
    val sellingPrice: BigDecimal = BigDecimal.ZERO,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val supplierName: String? = null,

    val supplierId: UUID? = null,

    val returnToSupplierQuantity: BigDecimal = BigDecimal.ZERO,

    val sourceMode: StallItemSourceMode = StallItemSourceMode.SelfPrepared,

    // --- 层级区分 ---
    val kind: StallItemKind = StallItemKind.Sold,

    val prepQuantity: BigDecimal = BigDecimal.ZERO,

    val remainingQuantity: BigDecimal = BigDecimal.ZERO,

    val tallyCount: Int = 0,

    val wasteQuantity: BigDecimal = BigDecimal.ZERO,

    val ownUseQuantity: BigDecimal = BigDecimal.ZERO,

    val sellMode: StallSellMode = StallSellMode.Packed,

    val platesSold: BigDecimal = BigDecimal.ZERO,

    val portionUnit: String? = null,

    val portionsPerUnit: BigDecimal = BigDecimal.ONE,

    val recipe: List<StallRecipeLine> = emptyList(),
) {
    val isMadeToOrder: Boolean get() = kind == StallItemKind.Sold && sellMode == StallSellMode.MadeToOrder
    val isBulk: Boolean get() = kind == StallItemKind.Ingredient

    /**
     * Supplier returns are not subtracted here, and the result is floored at zero; prep 10,
     * remaining 3, waste 1, own use 1 gives 5.
     */
    val usedForPlates: BigDecimal get() = (prepQuantity - remainingQuantity - wasteQuantity - ownUseQuantity).max(BigDecimal.ZERO)

    val isConsignment: Boolean get() = sourceMode == StallItemSourceMode.Consignment

    val soldQuantity: BigDecimal
        get() = when {
            // Made-to-order items take plates sold directly and ignore the prep and remaining
            // stock.
            isMadeToOrder -> platesSold.max(BigDecimal.ZERO)
            else -> (prepQuantity - remainingQuantity - returnToSupplierQuantity - wasteQuantity - ownUseQuantity).max(BigDecimal.ZERO)
        }

    val usedQuantity: BigDecimal get() = soldQuantity

    val revenue: BigDecimal
        get() = when {
            // Ingredient rows never earn revenue, even with a nonzero sold quantity.
            kind == StallItemKind.Sold -> soldQuantity * sellingPrice
            else -> BigDecimal.ZERO
        }

    /**
     * Made-to-order cost is zero, so their gross profit equals revenue.
     */
    val costOfGoods: BigDecimal
        get() = if (isMadeToOrder) BigDecimal.ZERO
        else soldQuantity * costPrice

    val grossProfit: BigDecimal get() = revenue - costOfGoods

    val settlementAmount: BigDecimal
        get() = if (isConsignment) soldQuantity * costPrice else BigDecimal.ZERO

    /**
     * With 4 sold at selling price 5 and cost 3, settlement is 12 and commission is 8.
     */
    val commission: BigDecimal
        get() = if (isConsignment) grossProfit
                else BigDecimal.ZERO
}
