/*
 * Renders one cart line in a lazy list as a swipe-to-remove row, then adds a swipe-to-remove row
 * for each priced add-on. Every removal action shares both undo-entry states, and every row takes
 * the same swipe revision counter as its reset key.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.SwipeToRemoveRow

class CartSheetItemContent(
    private val items: List<CartLine>,
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val swipeRevisionState: MutableState<Int>,
    private val addOnUndoState: MutableState<CartUndoEntry<AddOnItem>?>,
    private val undoEntryState: MutableState<CartUndoEntry<CartLine>?>,
    private val onCount: (CartLine) -> Unit,
    private val onRemoveAddOn: (CartLine, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line: CartLine = items[index]
        // Reading the counter here subscribes this item to it, so a change recomposes the item and
        // gives each row the new resetKey.
        val revision: Int = swipeRevisionState.value
        // The action is rebuilt only when state, line or onRemoveLine changes; the undo states are
        // captured but are not remember keys.
        val deleteAction: () -> Unit = remember(state, line, onRemoveLine) {
            CartSheetRemoveLine(state, onRemoveLine, line, addOnUndoState, undoEntryState)
        }
        SwipeToRemoveRow(onRemove = deleteAction, resetKey = revision) { CartSheetRowLine(line, onCount) }
        line.addOnItems.forEachIndexed { addOnIndex: Int, addOn: AddOnItem ->
            // Only add-ons with a non-zero unit price get a removable row.
            if (addOn.unitPrice.signum() != 0) {
                // Each add-on row is keyed by line id, add-on and index, so its remembered action
                // stays with that add-on when the add-on list changes.
                key(line.lineId, addOn, addOnIndex) {
                    val addOnRevision: Int = swipeRevisionState.value
                    val addOnDeleteAction: () -> Unit = remember(line, addOnIndex, addOn, onRemoveAddOn) {
                        CartSheetRemoveAddOn(line, addOnIndex, addOn, onRemoveAddOn, undoEntryState, addOnUndoState)
                    }
                    SwipeToRemoveRow(onRemove = addOnDeleteAction, resetKey = addOnRevision) {
                        CartSheetAddOnRow(line, addOnIndex, addOn)
                    }
                }
            }
        }
    }
}
