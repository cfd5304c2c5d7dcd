package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.Ticket
import com.garnevel.core.posui.counter.LineEditMetadata
import java.util.UUID

/** Loads the per-line edit metadata (discount, variance ids) for a held table order. */
internal class TableLineMetadataLoader(
    private val model: PosViewModel,
    private val held: Ticket,
) {
    /**
     * Keyed by line item id, so callers match each held line by its lineItemId.
     */
    operator fun invoke(): Map<UUID, LineEditMetadata> =
        model.container.lineEditMetadata.load(held.ticketId, held.items)
}
