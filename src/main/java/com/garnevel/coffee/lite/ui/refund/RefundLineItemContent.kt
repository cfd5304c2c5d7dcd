/*
 * Draws one refund line of a lazy list, chosen by index, and wires RefundLineRow to the view
 * model's decrement and increment calls.
 */
package com.garnevel.coffee.lite.ui.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class RefundLineItemContent(
    private val items: List<RefundLineUi>,
    private val vm: RefundViewModel,
) {
    /**
     * Listedeki bir iade satırını azaltma/artırma eylemleriyle birlikte çizer.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val line = items[index]
        // Keyed on vm and line, so the same callback objects survive recomposition until a key
        // changes by equals, which keeps RefundLineRow's parameters stable.
        val dMinus = remember(vm, line) { RefundDecrementAction(vm, line) }
        val dPlus = remember(vm, line) { RefundIncrementAction(vm, line) }
        RefundLineRow(line, dMinus, dPlus)
    }
}
