/*
 * Draws one receipt list entry by index, picking the row composable by entry kind.
 */
package com.garnevel.mixedrice.lite.ui.receipts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.garnevel.core.posui.receipts.AppOrderReceiptRow
import com.garnevel.core.posui.receipts.ReceiptEntry
import com.garnevel.feature.refund.ReceiptRefund

@Composable
fun LazyItemScope.ReceiptItemContent(
    index: Int,
    items: List<com.garnevel.core.posui.receipts.ReceiptEntry>,
    vm: ReceiptListViewModel,
    stateDelegate: State<ReceiptListUiState>
) {
    val item = items[index]
    when (item) {
        is ReceiptEntry.App -> {
            // App orders get no refund status or click handler here.
            AppOrderReceiptRow(item.row, zone = vm.tenantZone)
        }
        is ReceiptEntry.Local -> {
            val entity = item.receipt
            // Refund status is read from the current UI state by receipt id and defaults to NONE.
            // The click lambda is remembered per view model and receipt, so it stays the same
            // object across recompositions.
            ReceiptRow(
                receipt = entity,
                zone = vm.tenantZone,
                refund = stateDelegate.value.refunds[entity.receiptId] ?: ReceiptRefund.NONE,
                onClick = remember(vm, entity) { { vm.select(entity) } },
            )
        }
    }
}
