/*
 * Opens a takeaway order in the cart. Given a session, it fetches that session's ticket on the IO
 * dispatcher and continues only if the ticket is Saved. Without a session, it builds a new one
 * around a fresh ticket id. It then records the session and ticket id on the view model and
 * publishes cart lines carrying their discount and variance metadata.
 */
package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.Uuid7
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Opens a takeaway order into the cart, restoring any held takeaway ticket. */
internal class TakeawayOpener(
    private val model: PosViewModel,
    private val onOpened: () -> Unit,
    private val onUnavailable: () -> Unit,
    private val table: DiningTable,
    private val name: String,
    private val session: TableSession?,
    private val label: String,
) {
    suspend operator fun invoke() {
        try {
            val held = session?.let {
                withContext(Dispatchers.IO) { TakeawayTicketCreator(model, it)() }
            }
            // A missing or non-Saved ticket stops the open with onUnavailable, and openingOrder is
            // still cleared below.
            if (session != null && held?.status != TicketStatus.Saved) { onUnavailable(); return }
            val ticketId = held?.ticketId ?: Uuid7.next()
            val metadata = if (held == null) emptyMap()
            else withContext(Dispatchers.IO) { TakeawayLineMetadataLoader(model, held)() }
            // Notes get the trimmed name, or null when it is blank, so "  " stores null.
            val takeawaySession = session ?: TableSession(
                tableSessionId = Uuid7.next(),
                diningTableId = table.diningTableId,
                ticketId = ticketId,
                timestamp = OffsetDateTime.now(),
                notes = name.trim().ifBlank { null },
            )
            model.takeawaySession = takeawaySession
            model.activeTableTicketId = ticketId
            val lines = held?.items?.map { item ->
                model.cartLineFrom(item).copy(
                    discountPercent = metadata[item.lineItemId]?.percent,
                    varianceIds = metadata[item.lineItemId]?.varianceIds.orEmpty(),
                )
            }.orEmpty()
            model._state.update { it.copy(cart = lines, activeTable = null, takeawayLabel = label) }
            onOpened()
        } finally {
            // Runs on every exit, including the early return and any exception.
            model.openingOrder = false
        }
    }
}
