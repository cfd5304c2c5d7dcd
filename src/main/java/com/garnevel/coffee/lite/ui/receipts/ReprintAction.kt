/*
 * Wraps the view model's reprint call as a no-argument callback.
 */
package com.garnevel.coffee.lite.ui.receipts

internal class ReprintAction(private val model: ReceiptListViewModel) : () -> Unit {
    override fun invoke() = model.reprint()
}
