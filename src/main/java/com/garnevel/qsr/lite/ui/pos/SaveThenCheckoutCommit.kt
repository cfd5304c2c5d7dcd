/*
 * Commits the draft for save-then-checkout, calling commitDraft with the same arguments as saving
 * an order.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import java.util.UUID

internal suspend fun PosViewModel.saveThenCheckoutCommit(
    ticketId: UUID,
    till: SalesTill,
    snapshot: PosUiState
): Ticket = commitDraft(ticketId, till, snapshot)
