package com.garnevel.shelf.ui

/**
 * Calls dismissSwitch; MeScreenDismissSwitch4 does exactly the same.
 */
internal class MeScreenDismissSwitch8(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSwitch()
    }
}
