/*
 * Turns the view model into a UUID callback that forwards to decrementOrRemoveLine.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class DecrementOrRemoveLineHandler(private val viewModel: QuickReceiveViewModel) : (UUID) -> Unit {
    override fun invoke(p1: UUID) {
        viewModel.decrementOrRemoveLine(p1)
    }
}
