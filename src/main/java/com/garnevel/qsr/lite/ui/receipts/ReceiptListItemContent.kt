/*
 * Draws one receipt list row by choosing the row type from the entry at the given index; local
 * receipts also take their table label and refund info from the current UI state, and tapping one
 * selects it in the view model.
 */
package com.garnevel.qsr.lite.ui.receipts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.garnevel.core.posui.receipts.AppOrderReceiptRow
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.feature.refund.ReceiptRefund

/** One row of the receipt list: either an app order or a local receipt. */
@Composable
internal fun LazyItemScope.ReceiptListItemContent(
  items: List<ReceiptEntry>,
  index: Int,
  vm: ReceiptListViewModel,
  state: State<ReceiptListUiState>,
) {
  when (val entry = items[index]) {
    is ReceiptEntry.App -> AppOrderReceiptRow(entry.row, vm.tenantZone)
    is ReceiptEntry.Local -> {
      val receipt = entry.receipt
      val tenantZone = vm.tenantZone
      val tableLabel = state.value.tableNumbers[receipt.receiptId]
      // Receipts with no refund entry fall back to ReceiptRefund.NONE.
      val refundInfo = state.value.refunds[receipt.receiptId] ?: ReceiptRefund.NONE
      ReceiptRow(receipt, tenantZone, tableLabel, refundInfo) { vm.select(receipt) }
    }
  }
}
