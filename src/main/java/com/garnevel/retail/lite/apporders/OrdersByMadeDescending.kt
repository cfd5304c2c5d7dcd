package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest

/** Newest first, by when the order was made. */
internal class OrdersByMadeDescending<T> : Comparator<OrderRequest> {
    /**
     * Arguments are swapped, second before first, so later orderMade values sort first.
     */
    override fun compare(first: OrderRequest, second: OrderRequest): Int = compareValues(second.orderMade, first.orderMade)
}
