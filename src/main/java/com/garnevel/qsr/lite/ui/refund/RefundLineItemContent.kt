package com.garnevel.qsr.lite.ui.refund

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/** Refund list rows; each row's minus/plus actions decrement/increment that line in [vm]. */
internal fun LazyListScope.refundLineItems(lines: List<RefundLineUi>, vm: RefundViewModel) {
    // Each row's callbacks capture that row's lineItemId, so taps adjust the line by id, not by
    // list position.
    items(lines) { line ->
        RefundLineRow(
            line,
            { vm.decrement(line.lineItemId) },
            { vm.increment(line.lineItemId) },
        )
    }
}
