/*
 * Passes the entered text, unparsed and as given, to the view model's onNewProductPackQtyChange.
 */
package com.garnevel.quickreceive.ui

internal class NewProductPackQtyChangeRef(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onNewProductPackQtyChange(value)
}
