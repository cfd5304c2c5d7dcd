package com.garnevel.shelf.ui

/**
 * Calls dismissSwitch; MeScreenDismissSwitch8 does exactly the same.
 */
internal class MeScreenDismissSwitch4(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSwitch()
    }
}
