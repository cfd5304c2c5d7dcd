/*
 * Calling this object runs goToParcels on the held view model.
 */
package com.garnevel.quickreceive.ui

internal class GoToParcelsRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToParcels()
    }
}
