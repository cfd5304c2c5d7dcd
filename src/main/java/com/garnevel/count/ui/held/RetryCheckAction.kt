/*
 * Wraps the view model as a () -> Unit, so each call runs retryCheck.
 */
package com.garnevel.count.ui.held

internal class RetryCheckAction(
    private val viewModel: HeldCountsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryCheck()
}
