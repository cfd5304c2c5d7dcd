/*
 * A no-argument callback that hands its stored pending page to onOpenPending when invoked.
 */
package com.garnevel.quickreceive.ui

internal class OpenPendingDocumentAction(
    private val onOpenPending: (QuickReceivePendingDocumentPage) -> Unit,
    private val page: QuickReceivePendingDocumentPage,
) : () -> Unit {
    override fun invoke() {
        onOpenPending(page)
    }
}
