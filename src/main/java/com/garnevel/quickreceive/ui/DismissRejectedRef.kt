/*
 * Calling this object runs dismissRejected on the held view model.
 */
package com.garnevel.quickreceive.ui

internal class DismissRejectedRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRejected()
    }
}
