package com.garnevel.shelf.ui

/**
 * Calls dismissSwitch; MeScreenDismissHoldingSwitch does exactly the same.
 */
internal class MeScreenDismissUnsentSwitch(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSwitch()
    }
}
