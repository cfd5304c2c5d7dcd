/*
 * Exposes the view model's onDigit call as a one-argument function taking the digit string.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel

class OnDigitAction(
    private val viewModel: StockOpsPinEntryViewModel,
) : (String) -> Unit {
    override fun invoke(digit: String) {
        viewModel.onDigit(digit)
    }
}
