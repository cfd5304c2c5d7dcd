/*
 * Renders one lazy-list row by index. It looks up the receipt in the captured list and pairs it
 * with the view model's tenant zone and current refund status. Taps route to selection.
 */
package com.garnevel.service.lite.ui.receipts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garnevel.core.model.Receipt
import com.garnevel.feature.refund.ReceiptRefund

internal class ReceiptItemContent(
    private val items: List<Receipt>,
    private val vm: ReceiptListViewModel,
    private val state: State<ReceiptListUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val receipt = items[index]
        ReceiptRow(
            receipt = receipt,
            zone = vm.tenantZone,
            refund = state.value.refunds[receipt.receiptId] ?: ReceiptRefund.NONE,
            onClick = { vm.select(receipt) },
        )
    }
}
