package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.SwipeToRemoveRow

// Lazy list item for one cart line: the line's swipe row, then one swipe row per priced add-on.
internal class CartLineItemContent(
    private val items: List<CartLine>,
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val swipeRevision: MutableState<Int>,
    private val addOnUndo: MutableState<Pair<CartLine, CartUndoEntry<AddOnItem>>?>,
    private val undoEntry: MutableState<CartUndoEntry<CartLine>?>,
    private val onCount: (CartLine) -> Unit,
    private val onRemoveAddOn: (CartLine, AddOnItem) -> Unit,
) {
  /**
   * Called by the lazy list once per cart line.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, lineIndex: Int) {
        // lineIndex must be a valid position in items, or this throws.
        val line = items[lineIndex]
        // Reading swipeRevision here makes the row recompose when the revision is bumped.
        // SwipeToRemoveRow then gets the new value.
        val revision = swipeRevision.value
        // The line handler is rebuilt only when state, line or onRemoveLine change. Otherwise the
        // remembered instance is reused.
        val removeLine = remember(state, line, onRemoveLine) {
            CartLineRemoveHandler(state, onRemoveLine, line, addOnUndo, undoEntry)
        }
        SwipeToRemoveRow(removeLine, resetKey = revision) { CartLineCountContent(line, onCount)() }
        line.addOnItems.forEachIndexed { index, addOn ->
            // An add-on with a zero unit price gets no swipe row.
            if (addOn.unitPrice.signum() != 0) {
                // The key joins line id, add-on and position. Two equal add-ons on one line still
                // get separate groups, and each keeps its own remembered handler.
                key(line.lineId, addOn, index) {
                    val addOnRevision = swipeRevision.value
                    // Position is part of the handler, so an add-on that shifts position gets a new
                    // handler.
                    val removeAddOn = remember(line, index, addOn, onRemoveAddOn) {
                        AddOnRemoveHandler(line, index, addOn, onRemoveAddOn, undoEntry, addOnUndo)
                    }
                    SwipeToRemoveRow(removeAddOn, resetKey = addOnRevision) { AddOnRowContent(line, index, addOn)() }
                }
            }
        }
  }
}
