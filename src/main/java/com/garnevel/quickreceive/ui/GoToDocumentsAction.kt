/*
 * Forwards a no-argument call to the view model's goToDocuments method.
 */
package com.garnevel.quickreceive.ui

class GoToDocumentsAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToDocuments()
    }
}
