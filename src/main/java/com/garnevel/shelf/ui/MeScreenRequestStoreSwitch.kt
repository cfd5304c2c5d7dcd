/*
 * Wraps the view model's store-switch request as a no-argument function object.
 */
package com.garnevel.shelf.ui

internal class MeScreenRequestStoreSwitch(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestStoreSwitch()
    }
}
