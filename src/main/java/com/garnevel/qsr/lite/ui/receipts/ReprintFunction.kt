/*
 * Wraps the view model's reprint call as a no-argument function value.
 */
package com.garnevel.qsr.lite.ui.receipts

internal class ReprintFunction(private val vm: ReceiptListViewModel) : Function0<Unit> {
  override fun invoke() {
    vm.reprint()
  }
}
