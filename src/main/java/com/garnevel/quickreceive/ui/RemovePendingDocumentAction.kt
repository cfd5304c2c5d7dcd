/*
 * A no-argument callback that sends the stored pending page's id to onRemovePending.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class RemovePendingDocumentAction(
    private val onRemovePending: (UUID) -> Unit,
    private val page: QuickReceivePendingDocumentPage,
) : () -> Unit {
    override fun invoke() {
        onRemovePending(page.id)
    }
}
