package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.fnbui.KitchenDispatcher
import com.garnevel.core.fnbui.KitchenPaperResult
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Lite's order chit: builds the [Ticket] for an order and the matching [KitchenOrder], and picks the
 * orders whose chit is due.
 */
object LiteOrderChit {
    // Channel words printed on the slip.
    const val CHANNEL = "KhaiDelivery"
    const val WEB_SHOP = "Web shop"

    fun ticket(order: LiteAppOrder, now: OffsetDateTime = OffsetDateTime.now()): Ticket =
        ticket(order.order, now)

    fun ticket(order: OrderRequest, now: OffsetDateTime = OffsetDateTime.now()): Ticket {
        // An unaccepted order uses now, and the ticket and every line take their business date and
        // timestamp from this value.
        val answeredAt = order.acceptedAt ?: now
        // Falls back to the last four characters of the request id when there is no order number.
        val orderNo = order.orderNo?.takeIf { it.isNotBlank() }
            ?: order.orderRequestId.toString().takeLast(4).uppercase()
        val name = LiteFnbOrderLogic.firstName(order)
        val channel = when {
            // The Khai check runs first, so a Khai order never shows the web-shop word; any other
            // channel prints its own label.
            order.isKhaiDelivery -> CHANNEL
            order.channel == OrderChannel.WebStore -> WEB_SHOP
            else -> order.channelLabel
        }
        // Gives the channel plus " - " and the first name, or the channel alone when the name is
        // blank.
        val callSign = buildString {
            append(channel)
            if (name.isNotBlank()) append(" - ").append(name)
        }
        // The ticket id is the request id, so rebuilding the same request gives the same ticket
        // id; ticketNo and callNo both hold orderNo.
        return Ticket(
            ticketId = order.orderRequestId,
            no = orderNo,
            callNo = orderNo,
            status = TicketStatus.New,
            customerName = callSign,
            date = answeredAt.toLocalDate(),
            timestamp = answeredAt,
            channel = order.channel ?: OrderChannel.KhaiDelivery,
            delivery = if (order.isDelivery) DeliveryOptions.Delivery else DeliveryOptions.PickUp,
            items = order.items.mapIndexed { index, item ->
                val options = LiteFnbOrderLogic.optionsText(item).ifEmpty { null }
                val note = item.notes?.trim()?.ifEmpty { null }
                // Options and a trimmed note are joined with " / "; when both are empty this is
                // null and footerLines stays empty.
                val lineNote = listOfNotNull(options, note).joinToString(" / ").ifEmpty { null }
                LineItem(
                    lineItemId = item.lineId
                        ?: UUID.nameUUIDFromBytes("${order.orderRequestId}:$index".toByteArray()),
                    ticketId = order.orderRequestId,
                    productId = item.productId,
                    quantity = item.quantity,
                    unitPrice = item.unitPrice,
                    description = item.name,
                    date = answeredAt.toLocalDate(),
                    timestamp = answeredAt,
                    notes = lineNote,
                )
            },
        )
    }

    /**
     * A null callNo gives an empty orderNo, and a line with no variance codes gets a null remark.
     */
    fun qsrKitchenOrder(ticket: Ticket): KitchenOrder = KitchenOrder(
        kitchenOrderId = ticket.ticketId,
        ticketId = ticket.ticketId,
        ticketNo = ticket.callNo.orEmpty(),
        callNo = ticket.callNo,
        customerName = ticket.customerName.takeIf { it.isNotBlank() },
        serviceMode = if (ticket.delivery == DeliveryOptions.DineIn) ServiceMode.DineIn else ServiceMode.Takeaway,
        explicitServiceMode = true,
        sentAt = ticket.timestamp,
        items = ticket.items.map { item ->
            KitchenOrderItem(
                lineItemId = item.lineItemId,
                productId = item.productId,
                productName = item.description.orEmpty(),
                quantity = item.quantity,
                notes = item.varianceCodes.joinToString(", ").ifBlank { null },
                modifiers = item.addOnItems,
            )
        },
    )

    /**
     * Orders answered on this screen whose chit has not been printed yet, whose kitchen slip is not
     * held back ([LiteFnbOrderLogic.kitchenWaits]) and whose status is Accepted or Preparing.
     */
    fun due(
        orders: List<LiteAppOrder>,
        answeredHere: Set<UUID>,
        printed: Set<UUID>,
    ): List<LiteAppOrder> = orders.filter { order ->
        order.id in answeredHere &&
            order.id !in printed &&
            !LiteFnbOrderLogic.kitchenWaits(order) &&
            order.order.status in setOf(OrderRequestStatus.Accepted, OrderRequestStatus.Preparing)
    }
}

/**
 * Awaitable wrapper over [KitchenDispatcher.printServerFired]: resumes with
 * whether the chit was printed ([KitchenPaperResult.Printed]).
 * A Pending result is ignored and leaves the continuation waiting for the
 * final result or for cancellation.
 */
suspend fun KitchenDispatcher.printAppOrderChit(ticket: Ticket, heading: String): Boolean =
    suspendCancellableCoroutine { cont ->
        printServerFired(ticket, heading) { result ->
            if (result != KitchenPaperResult.Pending && cont.isActive) {
                // Any final result other than Printed resumes with false. The isActive check stops
                // a second final callback from resuming again, which would throw, and skips
                // results that arrive after cancellation.
                cont.resume(result == KitchenPaperResult.Printed)
            }
        }
    }
