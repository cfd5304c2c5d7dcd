/*
 * Draws the row for items[index] and hands it two callbacks that call the view model with that
 * line's lineItemId: the first decrements, the second increments.
 */
package com.garnevel.fullservice.lite.ui.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RefundLineItemContent(
    private val items: List<RefundLineUi>,
    private val vm: RefundViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        RefundLineRow(
            line,
            { vm.decrement(line.lineItemId) },
            { vm.increment(line.lineItemId) },
        )
    }
}
