/*
 * Callback object that asks the view model to increment one line by its id.
 */
package com.garnevel.coffee.lite.ui.refund

internal class RefundIncrementAction(
    private val vm: RefundViewModel,
    private val line: RefundLineUi,
) : () -> Unit {
    override fun invoke() {
        vm.increment(line.lineItemId)
    }
}
