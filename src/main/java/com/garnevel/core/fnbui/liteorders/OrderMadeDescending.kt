package com.garnevel.core.fnbui.liteorders

import java.util.Comparator

/** Newest first, by when the order was made. */
internal class OrderMadeDescending : Comparator<LiteAppOrder> {
    /**
     * Comparing b before a reverses the natural order, so later times come first.
     */
    override fun compare(a: LiteAppOrder, b: LiteAppOrder): Int =
        compareValues(b.order.orderMade, a.order.orderMade)
}
