/*
 * Loads line edit metadata from the held ticket's id and items.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.Ticket

internal suspend fun PosViewModel.loadLineMetadata(held: Ticket) =
    container.lineEditMetadata.load(held.ticketId, held.items)
