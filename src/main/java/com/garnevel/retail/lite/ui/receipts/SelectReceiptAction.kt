/*
 * Click handler bound to one receipt; invoking it selects that receipt.
 */
package com.garnevel.retail.lite.ui.receipts

import com.garnevel.core.model.Receipt

internal class SelectReceiptAction(
    private val vm: ReceiptListViewModel,
    private val receipt: Receipt,
) : () -> Unit {
    override fun invoke() {
        vm.select(receipt)
    }
}
