/*
 * Wraps the view model as a () -> Unit, so each call runs dismissConflicts.
 */
package com.garnevel.count.ui.held

internal class ConflictDismissAction(
    private val viewModel: HeldCountsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissConflicts()
}
