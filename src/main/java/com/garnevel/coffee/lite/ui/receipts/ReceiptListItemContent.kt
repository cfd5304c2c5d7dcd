/*
 * Renders one lazy-list row by index, drawing either an app-order row or a local receipt row, with
 * refund status read from the UI state.
 */
package com.garnevel.coffee.lite.ui.receipts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garnevel.core.posui.receipts.AppOrderReceiptRow
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.feature.refund.ReceiptRefund

internal class ReceiptListItemContent(
    private val items: List<ReceiptEntry>,
    private val vm: ReceiptListViewModel,
    private val state: State<ReceiptListUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val entry = items[index]) {
            is ReceiptEntry.App -> AppOrderReceiptRow(entry.row, vm.tenantZone)
            is ReceiptEntry.Local -> {
                val r = entry.receipt
                val zone = vm.tenantZone
                // A receipt with no entry in the refunds map is shown as ReceiptRefund.NONE.
                val refund = state.value.refunds[r.receiptId] ?: ReceiptRefund.NONE
                // Keyed on vm and r, the click lambda keeps the same instance across
                // recompositions until either changes.
                val onOpen = remember(vm, r) { { vm.select(r) } }
                ReceiptRow(r, zone, refund, onOpen)
            }
        }
    }
}
