/*
 * Exposes the view model's reprint call as a plain no-argument function object.
 */
package com.garnevel.service.lite.ui.receipts

internal class ReprintAction(private val model: ReceiptListViewModel) : () -> Unit {
    override fun invoke() { model.reprint() }
}
