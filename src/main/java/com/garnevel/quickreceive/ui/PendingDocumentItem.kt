/*
 * Renders one pending page as a PendingDocumentPageCard. The page's place is found by matching its
 * id in state.pendingDocumentPages, not by its index in items. That place selects the page's roll
 * position and gives a one-based sequence number shown against the total pending count. The open
 * and remove callbacks are remembered and bound to the page.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.UUID

internal class PendingDocumentItem(
    private val items: List<QuickReceivePendingDocumentPage>,
    private val state: QuickReceiveUiState,
    private val rollPositions: List<LongReceiptPosition?>,
    private val onOpenPending: (QuickReceivePendingDocumentPage) -> Unit,
    private val onRemovePending: (UUID) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val page: QuickReceivePendingDocumentPage = items[index]
        // Position of this page among all pending pages, or -1 if it is not there
        var position: Int = 0
        var pageIndex: Int = -1
        val iterator: Iterator<QuickReceivePendingDocumentPage> =
            state.pendingDocumentPages.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().id == page.id) {
                pageIndex = position
                break
            }
            position++
        }
        // getOrNull yields null when the page was not found, so the index is -1, or when
        // rollPositions is shorter than the pending list.
        val rollPosition: LongReceiptPosition? = rollPositions.getOrNull(pageIndex)
        val onOpen = remember(onOpenPending, page) { OpenPendingDocumentAction(onOpenPending, page) }
        val onRemove = remember(onRemovePending, page) { RemovePendingDocumentAction(onRemovePending, page) }
        // For example, a pageIndex of 2 shows as 3, and a page that was not found shows as 0.
        PendingDocumentPageCard(
            page = page,
            sequenceNumber = pageIndex + 1,
            totalPending = state.pendingDocumentPages.size,
            rollPosition = rollPosition,
            onOpen = onOpen,
            onRemove = onRemove
        )
    }
}
