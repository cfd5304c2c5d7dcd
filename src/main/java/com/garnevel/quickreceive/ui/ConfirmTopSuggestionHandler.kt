/*
 * Turns the view model into a UUID callback that forwards to confirmTopSuggestion.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

private class ConfirmTopSuggestionHandler(private val viewModel: QuickReceiveViewModel) : (UUID) -> Unit {
    override fun invoke(p1: UUID) {
        viewModel.confirmTopSuggestion(p1)
    }
}
