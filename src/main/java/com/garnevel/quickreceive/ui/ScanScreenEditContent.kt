/*
 * Draws the expected-line card for one list index and wires its single primary action to the match
 * and edit callbacks.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders one expected line of the scan list. */
internal class ScanScreenEditContent(
    private val items: List<QuickReceiveLineUi>,
    private val onMatchLine: (String) -> Unit,
    private val onEditLine: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // expectedLineAction builds the action for each item from that item and both callbacks.
        ExpectedReceiveLineCard(
            line = item,
            onPrimaryAction = expectedLineAction(item, onMatchLine, onEditLine),
        )
    }
}
