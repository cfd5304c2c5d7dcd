/*
 * A no-argument callback that passes its stored document's id to onRemove.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class RemoveDocumentAction(
    private val onRemove: (UUID) -> Unit,
    private val doc: QuickReceiveDocumentUi,
) : () -> Unit {
    override fun invoke() {
        onRemove(doc.id)
    }
}
