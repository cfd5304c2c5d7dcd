/*
 * Emits one lazy-list row per refund line and wires its minus and plus controls to the view
 * model's decrement and increment for that line id.
 */
package com.garnevel.mixedrice.lite.ui.refund

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

fun LazyListScope.RefundItemContent(lines: List<RefundLineUi>, vm: RefundViewModel) {
    items(lines) { line ->
        RefundLineRow(
            ui = line,
            onDec = { vm.decrement(line.lineItemId) },
            onInc = { vm.increment(line.lineItemId) },
        )
    }
}
