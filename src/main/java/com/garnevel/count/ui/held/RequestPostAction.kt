/*
 * Wraps the view model as a () -> Unit, so each call runs requestPost.
 */
package com.garnevel.count.ui.held

internal class RequestPostAction(
    private val viewModel: HeldCountsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.requestPost()
}
