/*
 * Wraps the view model's reprint call as a no-argument function.
 */
package com.garnevel.mixedrice.lite.ui.receipts

internal class ReprintAction(
    private val model: ReceiptListViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.reprint()
    }
}
