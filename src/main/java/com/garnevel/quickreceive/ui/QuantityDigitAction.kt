/*
 * Sends each digit string, as given, to the view model's quantityDigit.
 */
package com.garnevel.quickreceive.ui

class QuantityDigitAction(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(digit: String) {
        viewModel.quantityDigit(digit)
    }
}
