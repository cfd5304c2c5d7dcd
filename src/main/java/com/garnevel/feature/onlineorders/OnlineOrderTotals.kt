package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal

/** Order-card money figures. Money is `BigDecimal` throughout: every figure
 *  here either comes straight from the order or is a plain sum. */
object OnlineOrderTotals {
    /** Sum of the item lines as billed (after tax), excluding any fee. Pure
     *  `BigDecimal` addition — no parsing. */
    fun items(order: OrderRequest): BigDecimal =
        order.items.fold(BigDecimal.ZERO) { acc, i -> acc.add(i.subTotalAfterTax) }

    /** Delivery fee or pickup charge; null when there is no such row. */
    fun charge(order: OrderRequest): BigDecimal? =
        order.methodCharge.takeIf { it.signum() > 0 }

    /** Marketplace discount; null when there is none. */
    fun discount(order: OrderRequest): BigDecimal? =
        order.marketplaceDiscount.takeIf { it.signum() > 0 }

    /** The order's grand total, used as received. */
    fun total(order: OrderRequest): BigDecimal = order.grandTotal
}
