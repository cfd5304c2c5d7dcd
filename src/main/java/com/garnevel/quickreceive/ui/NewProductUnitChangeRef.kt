/*
 * Passes each unit string, as given, to the view model's onNewProductUnitChange.
 */
package com.garnevel.quickreceive.ui

internal class NewProductUnitChangeRef(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onNewProductUnitChange(value)
}
