/*
 * Turns a ticket's unsent line items into kitchen orders, and builds single-line rush cancellation
 * orders. route keeps lines that are not yet sent and that have a kitchen type. It groups them by
 * upper-cased kitchen type plus takeaway flag and resolves each group to a kitchen through the
 * supplied lookup. It returns the new orders together with copies of the lines, each marked as
 * sent and stamped with its order id. The caller supplies the clock and id generation, and it is
 * up to the caller to store the orders and replace the ticket's lines with the updated copies.
 */
package com.garnevel.feature.kitchen

import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.KitchenOrderPriority
import com.garnevel.core.model.KitchenOrderStatus
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.Ticket
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

object KitchenRouter {

    /**
     * A blank kitchen type counts as none, so a product with one is never routed.
     */
    fun kitchenTypeFor(product: Product): String? =
        product.kitchenType?.takeIf { it.isNotBlank() }

    fun route(
        ticket: Ticket,
        tableNumber: String?,
        kitchenByType: (String) -> Kitchen?,
        now: OffsetDateTime,
        externalPlatform: String? = null,
        newKitchenOrderId: () -> UUID,
    ): KitchenRouting {
        // isSentToKitchen is nullable, and null counts as not yet sent, so such lines are routed.
        val pending = ticket.items.filter { it.isSentToKitchen != true }
        val routable = pending.filter { !it.kitchenType.isNullOrBlank() }
        // One kitchen order per kitchen type (case-insensitive) and takeaway flag.
        val groups = routable.groupBy { it.kitchenType!!.uppercase() to it.isTakeaway }

        val orders = mutableListOf<KitchenOrder>()
        val updated = mutableListOf<LineItem>()

        groups.forEach { (key, lines) ->
            val (_, takeaway) = key
            // If the lookup finds no kitchen, the group is skipped: no id is drawn, no order is
            // built, and its lines are left out of updatedItems, so they stay unsent and are
            // picked up again on a later call. The lookup receives the first line's original
            // casing, not the upper-cased group key.
            val kitchen = kitchenByType(lines.first().kitchenType!!) ?: return@forEach
            val orderId = newKitchenOrderId()
            orders += KitchenOrder(
                kitchenOrderId = orderId,
                kitchenId = kitchen.kitchenId,
                ticketId = ticket.ticketId,
                ticketNo = ticket.no,
                callNo = ticket.callNo,
                customerName = ticket.customerName.takeIf { it.isNotBlank() },
                tableNo = tableNumber,
                status = KitchenOrderStatus.New,
                serviceMode = if (takeaway) ServiceMode.Takeaway else ServiceMode.DineIn,
                // A counter sale's dine-in/takeaway choice (the ticket's delivery) is explicit.
                explicitServiceMode = ticket.delivery != null,
                priority = KitchenOrderPriority.Normal,
                sentAt = now,
                items = lines.map { line ->
                    KitchenOrderItem(
                        lineItemId = line.lineItemId,
                        productId = line.productId,
                        productName = line.description ?: "",
                        quantity = line.quantity,
                        notes = composeNotes(line.notes, line.portionLabel),
                        modifiers = line.addOnItems,
                    )
                },
            )
            lines.forEach { line ->
                updated += line.copy(kitchenOrderId = orderId, isSentToKitchen = true)
            }
        }

        return KitchenRouting(orders = orders, updatedItems = updated)
    }

    /**
     * Builds a rush order that asks the kitchen to cancel the given quantity of one line, linked
     * to the order that line was sent in. Unlike route, it sets no service mode and passes the
     * notes without the portion label.
     */
    fun cancellationFor(
        ticket: Ticket,
        line: LineItem,
        quantity: BigDecimal,
        kitchenId: UUID,
        tableNumber: String?,
        now: OffsetDateTime,
        externalPlatform: String? = null,
        newKitchenOrderId: () -> UUID,
    ): KitchenOrder = KitchenOrder(
        kitchenOrderId = newKitchenOrderId(),
        kitchenId = kitchenId,
        ticketId = ticket.ticketId,
        ticketNo = ticket.no,
        callNo = ticket.callNo,
        customerName = ticket.customerName.takeIf { it.isNotBlank() },
        kind = KitchenOrderKind.Cancellation,
        relatedKitchenOrderId = line.kitchenOrderId,
        tableNo = tableNumber,
        status = KitchenOrderStatus.New,
        priority = KitchenOrderPriority.Rush,
        sentAt = now,
        items = listOf(
            KitchenOrderItem(
                lineItemId = line.lineItemId,
                productId = line.productId,
                productName = line.description ?: "",
                quantity = quantity,
                notes = line.notes,
                modifiers = line.addOnItems,
            ),
        ),
    )

    /**
     * Example: notes "no onion" with portion "Large" give "no onion (Large)", and blank notes give
     * "(Large)". A blank or null portion returns the notes unchanged, even when they are null.
     */
    private fun composeNotes(notes: String?, portionLabel: String?): String? {
        if (portionLabel.isNullOrBlank()) return notes
        return if (notes.isNullOrBlank()) "($portionLabel)" else "$notes ($portionLabel)"
    }
}
