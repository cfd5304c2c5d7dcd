/*
 * Draws one receipt list entry by index. App orders go to AppOrderReceiptRow. Local receipts go to
 * ReceiptRow, with table number and refund status looked up by receipt id in the current UI state.
 * Clicking a local row selects it in the view model.
 */
package com.garnevel.fullservice.lite.ui.receipts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garnevel.core.posui.receipts.AppOrderReceiptRow
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.feature.refund.ReceiptRefund

class ReceiptItemContent(
    private val items: List<ReceiptEntry>,
    private val vm: ReceiptListViewModel,
    private val stateDelegate: State<ReceiptListUiState>,
) {
    /**
     * The index must lie within items, or the lookup throws. Reading stateDelegate.value here
     * makes the row recompose when the UI state changes.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // scope is unused
        when (val entry = items[i]) {
            is ReceiptEntry.App -> {
                AppOrderReceiptRow(entry.row, vm.tenantZone)
            }

            is ReceiptEntry.Local -> {
                // A receipt missing from tableNumbers gets a null table number, and one missing
                // from refunds falls back to ReceiptRefund.NONE. The click handler is remembered
                // per view model and receipt.
                ReceiptRow(
                    receipt =
                        entry.receipt,
                    zone =
                        vm.tenantZone,
                    tableNo =
                        stateDelegate.value.tableNumbers[entry.receipt.receiptId],
                    refund =
                        stateDelegate.value.refunds[entry.receipt.receiptId] ?: ReceiptRefund.NONE,
                    onClick =
                        remember(vm, entry.receipt) { { vm.select(entry.receipt) } },
                )
            }
        }
    }
}
