/*
 * Saves an order by passing the ticket id, till and UI snapshot straight to commitDraft.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import java.util.UUID

internal suspend fun PosViewModel.saveOrderCommit(
    ticketId: UUID,
    till: SalesTill,
    snapshot: PosUiState
): Ticket = commitDraft(ticketId, till, snapshot)
