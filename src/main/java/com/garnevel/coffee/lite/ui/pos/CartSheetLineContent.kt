/*
 * Renders the cart line at a given index as a swipe-to-remove row, then one more swipe row below
 * it for each add-on with a nonzero unit price. Each row gets a remove action remembered for its
 * inputs, and both undo states are handed to every action. Reading the swipe revision state during
 * composition makes a change to it recompose these rows with a new reset key.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.SwipeToRemoveRow

import java.util.UUID

/** One cart line of the cart sheet, followed by a swipeable row for each priced add-on. */
internal class CartSheetLineContent(
    private val items: List<CartLine>,
    private val state: PosUiState,
    private val onRemoveLine: (UUID) -> Unit,
    private val swipeRevisionDelegate: MutableState<Int>,
    private val addOnUndoDelegate: MutableState<CartUndoEntry<AddOnItem>?>,
    private val undoEntryDelegate: MutableState<CartUndoEntry<CartLine>?>,
    private val onCount: (CartLine) -> Unit,
    private val onRemoveAddOn: (UUID, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        val swipeRevision = swipeRevisionDelegate.value
        val onRemove = remember(state, line, onRemoveLine) {
            CartLineRemoveAction(
                state,
                onRemoveLine,
                line,
                addOnUndoDelegate,
                undoEntryDelegate,
            )
        }
        SwipeToRemoveRow(
            onRemove = onRemove,
            resetKey = swipeRevision,
        ) { CartLineBody(line, onCount) }
        // Add-ons whose unit price is zero get no row of their own.
        line.addOnItems.forEachIndexed { idx, addon ->
            if (addon.unitPrice.signum() == 0) return@forEachIndexed
            // Keying by index as well keeps two equal add-ons on one line apart.
            key(line.lineId, addon, idx) {
                val revision = swipeRevisionDelegate.value
                // The index given to the remove action is the add-on's position in the full list,
                // with zero-priced add-ons counted.
                val onRemoveItem = remember(line, idx, addon, onRemoveAddOn) {
                    CartAddOnRemoveAction(
                        line,
                        idx,
                        addon,
                        onRemoveAddOn,
                        undoEntryDelegate,
                        addOnUndoDelegate,
                    )
                }
                SwipeToRemoveRow(
                    onRemove = onRemoveItem,
                    resetKey = revision,
                ) { CartAddOnBody(line, idx, addon) }
            }
        }
    }
}
