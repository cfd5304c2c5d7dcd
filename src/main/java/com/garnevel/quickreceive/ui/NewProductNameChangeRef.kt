/*
 * Passes each name string, as given, to the view model's onNewProductNameChange.
 */
package com.garnevel.quickreceive.ui

internal class NewProductNameChangeRef(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onNewProductNameChange(value)
}
