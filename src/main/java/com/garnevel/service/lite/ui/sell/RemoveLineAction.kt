/*
 * Removes a cart line through the view model and records an undo entry together with the cart as
 * it was beforehand.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.MutableState

import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.service.lite.domain.ServiceCartState

internal class RemoveLineAction(
    private val state: SellUiState,
    private val vm: SellViewModel,
    private val line: LineItem,
    private val undo: MutableState<Pair<CartUndoEntry<LineItem>, ServiceCartState>?>,
) : () -> Unit {
    override fun invoke() {
        val before = state.cart
        val (_, snap) = CartSwipeHelpers.removeWithUndo(before.lines, LineItemMatch(line), labelOf = LineDescriptionOrEmpty)
        // Undo is kept only if the helper returned an entry and the view model reports the removal
        // as undoable, otherwise it is cleared.
        undo.value = if (snap != null && vm.removeIsUndoable(line.lineItemId)) (snap to before) else null
        // Removal runs only after the prior cart and the undo entry have been captured.
        vm.remove(line.lineItemId)
    }
}
