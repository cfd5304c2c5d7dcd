/*
 * Each invocation calls the held view model's dismissDiscardPrompt, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class DismissDiscardPromptRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissDiscardPrompt()
}
