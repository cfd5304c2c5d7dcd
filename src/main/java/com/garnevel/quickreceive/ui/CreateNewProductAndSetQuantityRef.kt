/*
 * Each invocation calls the view model's createNewProductAndSetQuantity, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class CreateNewProductAndSetQuantityRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.createNewProductAndSetQuantity()
}
