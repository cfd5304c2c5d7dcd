package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.TableSession
import com.garnevel.core.model.Ticket

/** Fetches the ticket for a takeaway session. */
internal class TakeawayTicketCreator(
    private val model: PosViewModel,
    private val session: TableSession,
) {
    /**
     * Null means no ticket is parked for this session.
     */
    operator fun invoke(): Ticket? = model.orderParking.takeaway(session)
}
