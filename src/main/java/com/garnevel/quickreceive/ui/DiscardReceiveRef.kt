/*
 * Each invocation calls the held view model's discardReceive, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class DiscardReceiveRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardReceive()
}
