/*
 * Reloads a held ticket from the sales store using only its id.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.Ticket

internal suspend fun PosViewModel.loadHeldTicket(ticket: Ticket) =
    container.salesStore.ticket(ticket.ticketId)
