package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/**
 * Prints the slip, then the chit, per order in list order; an empty list prints nothing.
 */
internal suspend fun OnlineOrdersViewModel.autoPrint(due: List<OrderRequest>) {
    for (r in due) {
        printSlip(r, true)
        // Full chit with the default print mode.
        printChitNow(r)
    }
}
