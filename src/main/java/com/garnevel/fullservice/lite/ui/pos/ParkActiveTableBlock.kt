package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.posui.counter.LineEditMetadata
import com.garnevel.feature.checkout.TableOrders
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Parks the active cart as a `Saved` ticket together with its line edit metadata.
 * An empty cart instead discards the open takeaway session, or clears the table's
 * parking when a table is given.
 */
fun PosViewModel.parkActiveTableBlock(
    cart: List<CartLine>,
    table: String?,
    ticketId: UUID,
    till: SalesTill,
) {
    // An empty cart never saves a ticket. A takeaway session takes priority over the table. With
    // neither, nothing happens.
    if (cart.isEmpty()) {
        // Nothing to park: drop the takeaway session, or clear the table parking.
        val tw = takeawaySession
        if (tw != null) container.takeawayLifecycle.discard(tw, OffsetDateTime.now())
        else if (table != null) orderParking.clearTable(table, ticketId)
        return
    }
    // When there is no takeaway visit, the table, note and delivery fields below stay null or
    // empty. The ticket code prefers the table over the call number.
    val takeVisit = prepareTakeaway(ticketId)
    val lines = cart.map { line -> lineItemFrom(line, ticketId, till) }
    orderParking.save(
        Ticket(
            ticketId = ticketId,
            no = "HELD-" + (table ?: takeVisit?.callNo),
            tableSessionId = takeVisit?.tableSessionId,
            callNo = takeVisit?.callNo,
            tillId = till.salesTillId,
            tillNo = till.no,
            cashierId = till.cashierId,
            cashier = till.cashier,
            status = TicketStatus.Saved,
            reference = table?.let(TableOrders::referenceFor),
            customerName = takeVisit?.notes.orEmpty(),
            delivery = takeVisit?.let { DeliveryOptions.PickUp },
            date = till.date,
            timestamp = OffsetDateTime.now(),
            items = lines,
        ),
        takeVisit,
        OffsetDateTime.now(),
    )
    // Zip pairs items and cart lines by position. The lines were mapped one-to-one from the cart,
    // so the order and count match.
    container.lineEditMetadata.save(ticketId, lines.zip(cart) { item, ct ->
        item to LineEditMetadata(ct.discountPercent, ct.varianceIds)
    })
}
