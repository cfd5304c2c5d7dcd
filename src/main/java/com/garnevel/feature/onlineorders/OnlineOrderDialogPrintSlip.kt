/*
 * Adapts a view model into a plain order callback that prints that order's slip.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

private class OnlineOrderDialogPrintSlip(
    private val viewModel: OnlineOrdersViewModel,
) : (OrderRequest) -> Unit {
    override fun invoke(order: OrderRequest) {
        viewModel.printSlip(order)
    }
}
