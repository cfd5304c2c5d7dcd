/*
 * Hands a UUID and a QuickReceiveMatchSuggestion, in that order, to the view model's
 * pickSuggestion without inspecting either.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.QuickReceiveMatchSuggestion
import java.util.UUID

class PickSuggestionAction(private val viewModel: QuickReceiveViewModel) : (UUID, QuickReceiveMatchSuggestion) -> Unit {
    override fun invoke(id: UUID, suggestion: QuickReceiveMatchSuggestion) {
        viewModel.pickSuggestion(id, suggestion)
    }
}
