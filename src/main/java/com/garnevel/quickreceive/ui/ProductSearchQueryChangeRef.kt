/*
 * Passes each query string, as given, to the view model's onProductSearchQueryChange.
 */
package com.garnevel.quickreceive.ui

internal class ProductSearchQueryChangeRef(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onProductSearchQueryChange(value)
}
