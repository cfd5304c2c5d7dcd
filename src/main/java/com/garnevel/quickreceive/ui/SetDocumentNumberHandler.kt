/*
 * Callback passing a UUID and a string, in that order, to setDocumentNumber.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class SetDocumentNumberHandler(private val viewModel: QuickReceiveViewModel) : (UUID, String) -> Unit {
    override fun invoke(p1: UUID, p2: String) {
        viewModel.setDocumentNumber(p1, p2)
    }
}
