/*
 * Draws one cart entry of a lazy list by index. It draws the line itself first, then a child row
 * for each add-on with a non-zero price, and each of these sits in its own swipe-to-remove row.
 * Remove actions are remembered per line or per add-on. The line and add-on actions are built with
 * the same add-on undo and cart undo states.
 */
package com.garnevel.fullservice.lite.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.SwipeToRemoveRow

/**
 * item 描画（per-line inline add-on 対応）。[swipeRevision] は行本体と各 add-on 行の
 * [SwipeToRemoveRow] に revision として渡す。
 */
internal class CartSheetItemContent(
    private val items: List<CartLine>,
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val swipeRevision: MutableState<Int>,
    private val addOnUndo: MutableState<AddOnUndoEntry?>,
    private val undoEntry: MutableState<CartUndoEntry<CartLine>?>,
    private val onCount: (CartLine) -> Unit,
    private val onRemoveAddOn: (CartLine, AddOnItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Reading the revision here makes this item recompose when it changes, and the new value
        // reaches every swipe row of the item as resetKey.
        val rev = swipeRevision.value
        val onRemove =
            androidx.compose.runtime.remember(state, line, onRemoveLine) {
                CartLineRemoveAction(state, onRemoveLine, line, addOnUndo, undoEntry)
            }
        SwipeToRemoveRow(onRemove, resetKey = rev) { CartLineContent(line, onCount) }
        // per-line inline add-on はカート行の下に子行として描画する（価格 0 の add-on は行を出さない）。
        // 各 add-on 行も [SwipeToRemoveRow] ラッパで swipe-to-remove（本体とは別 action）。
        line.addOnItems.forEachIndexed { idx, item ->
            if (item.unitPrice.signum() != 0) {
                // Keying by line id, add-on and position keeps each add-on row's remembered action
                // and swipe state attached to that add-on when rows around it change.
                androidx.compose.runtime.key(line.lineId, item, idx) {
                    val revAo = swipeRevision.value
                    val onRemoveAddOnAction =
                        androidx.compose.runtime.remember(line, idx, item, onRemoveAddOn) {
                            AddOnRemoveAction(line, idx, item, onRemoveAddOn, undoEntry, addOnUndo)
                        }
                    SwipeToRemoveRow(onRemoveAddOnAction, resetKey = revAo) {
                        AddOnContent(line, idx, item)
                    }
                }
            }
        }
    }
}
