package com.garnevel.shelf.ui

/**
 * Calls dismissSwitch; MeScreenDismissUnsentSwitch does exactly the same.
 */
internal class MeScreenDismissHoldingSwitch(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSwitch()
    }
}
