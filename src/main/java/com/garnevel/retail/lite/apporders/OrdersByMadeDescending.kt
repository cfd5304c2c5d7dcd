package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest

/** Newest first, by when the order was made. */
internal class OrdersByMadeDescending<T> : Comparator<OrderRequest> {
    /**
     * Arguments are swapped, o1 before o, so later orderMade values sort first.
     */
    override fun compare(o: OrderRequest, o1: OrderRequest): Int = compareValues(o1.orderMade, o.orderMade)
}
