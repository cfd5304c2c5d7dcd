/*
 * Wraps the view model as a () -> Unit, so each call runs confirmResolution.
 */
package com.garnevel.count.ui.held

internal class ConflictConfirmAction(
    private val viewModel: HeldCountsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.confirmResolution()
}
