/*
 * Renders one refund line row per list index, wiring its onDec and onInc callbacks to the view
 * model's decrement and increment for that line's lineItemId.
 */
package com.garnevel.retail.lite.ui.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RefundItemContent(
  private val items: List<RefundLineUi>,
  private val vm: RefundViewModel,
) {
  /**
   * One row per refund line inside the LazyColumn's `items()` block.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or List.get throws.
    val line = items[index]
    RefundLineRow(
      ui = line,
      onDec = { vm.decrement(line.lineItemId) },
      onInc = { vm.increment(line.lineItemId) },
    )
  }
}
