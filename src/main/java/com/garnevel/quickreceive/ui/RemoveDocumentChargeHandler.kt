/*
 * Turns the view model into a UUID callback that forwards to removeDocumentCharge.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

private class RemoveDocumentChargeHandler(private val viewModel: QuickReceiveViewModel) : (UUID) -> Unit {
    override fun invoke(p1: UUID) {
        viewModel.removeDocumentCharge(p1)
    }
}
