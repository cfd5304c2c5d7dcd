/*
 * Renders one list row by index: app-order entries get an AppOrderReceiptRow, and local receipts
 * get a ReceiptRow. Local rows read their refund and any pending refund request from the current
 * UI state, keyed by receipt id.
 */
package com.garnevel.retail.lite.ui.receipts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.garnevel.core.posui.receipts.AppOrderReceiptRow
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.feature.refund.ReceiptRefund

private class ReceiptItem(
    private val items: List<ReceiptEntry>,
    private val vm: ReceiptListViewModel,
    private val stateDelegate: State<ReceiptListUiState>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        when (val entry = items[index]) {
            is ReceiptEntry.App -> AppOrderReceiptRow(entry.row, vm.tenantZone)
            is ReceiptEntry.Local -> {
                val receipt = entry.receipt
                val tenantZone = vm.tenantZone
                val refund = stateDelegate.value.refunds[receipt.receiptId]
                // A receipt with no refund entry is shown as ReceiptRefund.NONE, while a missing
                // request stays null.
                val refundOrNone = refund ?: ReceiptRefund.NONE
                val request = stateDelegate.value.refundRequests[receipt.receiptId]
                // Keyed on the view model and the receipt, so the same click handler is reused
                // across recompositions.
                val onClick = remember(vm, receipt) { SelectReceiptAction(vm, receipt) }
                ReceiptRow(receipt, tenantZone, refundOrNone, request, onClick)
            }
        }
    }
}
