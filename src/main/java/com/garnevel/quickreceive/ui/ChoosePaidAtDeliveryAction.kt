/*
 * Passes the chosen PaidAtDelivery option unchanged to the view model's choosePaidAtDelivery, as a
 * one-argument callback.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.PaidAtDelivery

class ChoosePaidAtDeliveryAction(private val viewModel: QuickReceiveViewModel) : (PaidAtDelivery) -> Unit {
    override fun invoke(option: PaidAtDelivery) {
        viewModel.choosePaidAtDelivery(option)
    }
}
