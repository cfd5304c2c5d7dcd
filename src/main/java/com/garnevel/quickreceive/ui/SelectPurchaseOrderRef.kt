/*
 * Forwards a purchase order UUID to selectPurchaseOrder on the held view model.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class SelectPurchaseOrderRef(private val viewModel: QuickReceiveViewModel) : (UUID) -> Unit {
    override fun invoke(p1: UUID) {
        viewModel.selectPurchaseOrder(p1)
    }
}
