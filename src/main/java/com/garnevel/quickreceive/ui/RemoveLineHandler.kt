/*
 * Turns the view model into a UUID callback that forwards to removeLine.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class RemoveLineHandler(private val viewModel: QuickReceiveViewModel) : (UUID) -> Unit {
    override fun invoke(p1: UUID) {
        viewModel.removeLine(p1)
    }
}
