/*
 * Invoking this object runs refreshPurchaseOrders on the held view model.
 */
package com.garnevel.quickreceive.ui

internal class RefreshPurchaseOrdersRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshPurchaseOrders()
    }
}
