/*
 * A no-argument callback that passes its stored document to onOpen.
 */
package com.garnevel.quickreceive.ui

internal class OpenDocumentAction(
    private val onOpen: (QuickReceiveDocumentUi) -> Unit,
    private val doc: QuickReceiveDocumentUi,
) : () -> Unit {
    override fun invoke() {
        onOpen(doc)
    }
}
