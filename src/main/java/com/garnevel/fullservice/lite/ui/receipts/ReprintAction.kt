/*
 * No-argument action that asks the receipt list view model to reprint.
 */
package com.garnevel.fullservice.lite.ui.receipts

internal class ReprintAction(
    private val receiver: ReceiptListViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.reprint()
    }
}
