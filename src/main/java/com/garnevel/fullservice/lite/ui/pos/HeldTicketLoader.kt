package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.Ticket

/** Fetches the held ticket for a table, if any. */
internal class HeldTicketLoader(
    private val model: PosViewModel,
    private val tableNo: String,
) {
    /**
     * Null means no ticket is parked under this table number.
     */
    operator fun invoke(): Ticket? = model.orderParking.table(tableNo)
}
