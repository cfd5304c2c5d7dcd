package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.Ticket
import com.garnevel.core.posui.counter.LineEditMetadata
import java.util.UUID

/** Loads the per-line edit metadata (discount, variance ids) for a held takeaway order. */
internal class TakeawayLineMetadataLoader(
    private val model: PosViewModel,
    private val ticket: Ticket,
) {
    /**
     * Keyed by line item id, so callers match each ticket line by its lineItemId.
     */
    operator fun invoke(): Map<UUID, LineEditMetadata> =
        model.container.lineEditMetadata.load(ticket.ticketId, ticket.items)
}
