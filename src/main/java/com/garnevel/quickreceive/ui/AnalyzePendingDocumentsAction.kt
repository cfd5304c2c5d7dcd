/*
 * Wraps analyzePendingDocuments on the view model as a plain () -> Unit callback.
 */
package com.garnevel.quickreceive.ui

class AnalyzePendingDocumentsAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.analyzePendingDocuments()
    }
}
