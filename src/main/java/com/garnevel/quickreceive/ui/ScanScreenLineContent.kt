/*
 * Draws a slip-line card for one list index and connects its expand, confirm, in and back events
 * to the callbacks passed in. The in and back handlers send the item's lineId together with the
 * quantity the card reports.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.UUID

/** Renders one slip line of the scan list. */
internal class ScanScreenLineContent(
    private val items: List<QuickReceiveLineUi>,
    private val onMatchLine: (String) -> Unit,
    private val onConfirmLine: (String) -> Unit,
    private val onLineIn: (UUID, Int) -> Unit,
    private val onLineBack: (UUID, Int) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Expanded is passed as false on every call, and the expand toggle is built from
        // onMatchLine.
        SlipLineCard(
            ui = item,
            expanded = false,
            onToggleExpand = matchLineAction(onMatchLine, item),
            onConfirm = confirmLineAction(onConfirmLine, item),
            onIn = { quantity -> onLineIn(item.lineId, quantity) },
            onBack = { quantity -> onLineBack(item.lineId, quantity) },
        )
    }
}
