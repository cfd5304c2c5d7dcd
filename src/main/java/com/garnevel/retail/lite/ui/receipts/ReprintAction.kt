/*
 * Click handler that forwards to the view model's reprint().
 */
package com.garnevel.retail.lite.ui.receipts

private class ReprintAction(
    private val vm: ReceiptListViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.reprint()
    }
}
