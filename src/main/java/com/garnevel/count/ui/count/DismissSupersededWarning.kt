/*
 * Wraps the view model's superseded-warning dismissal as a no-argument function.
 */
package com.garnevel.count.ui.count

internal class DismissSupersededWarning(
    private val viewModel: CountViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSupersededWarning()
    }
}
