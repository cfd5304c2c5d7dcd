/*
 * Exposes the view model's onClear call as a plain no-argument function value.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel

class OnClearAction(
    private val viewModel: StockOpsPinEntryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onClear()
    }
}
