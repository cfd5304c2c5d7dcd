package com.garnevel.feature.checkout

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.SplitMethod
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.feature.tax.FinalPriceTax
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Plans the split of a ticket by plate: each plate number ([LineItem.guestNo]) becomes one child
 * ticket ([SplitMethod.ByPlate], [Ticket.parentTicketId] set) holding copies of that plate's lines,
 * and the parent is marked [TicketStatus.Split]. Pure: nothing is stored here.
 */
object PlateSplitPlanner {

    /**
     * With [existingChildren] the stored split is handed back as it is ([PlateSplitPlan.reusedExisting]),
     * so resuming never mints new children. Otherwise the live (non-voided) [sourceLines] are
     * grouped by plate, in plate order; [newId] is drawn once per child ticket and once per child
     * line. The parent's bill discount follows the lines' shares, re-apportioned when they don't add
     * up to it, so the children together charge what the parent would have.
     *
     * @throws PlateSplitPlanningException when the parent is already settled or voided, there is
     *   no live line, or a line has no plate.
     */
    fun plan(
        parent: Ticket,
        sourceLines: List<LineItem>,
        at: OffsetDateTime,
        existingChildren: List<Ticket> = emptyList(),
        existingChildLines: List<LineItem> = emptyList(),
        newId: () -> UUID = PlateSplitIds::nextUuid7,
    ): PlateSplitPlan {
        val parentLines = sourceLines.map { it.copy(ticketId = parent.ticketId) }
        if (existingChildren.isNotEmpty()) {
            return PlateSplitPlan(
                parent = parent.copy(status = TicketStatus.Split, items = parentLines),
                children = existingChildren,
                childLines = existingChildLines,
                sideEffectOwnerTicketId = parent.ticketId,
                reusedExisting = true,
            )
        }
        if (parent.status == TicketStatus.Charged || parent.status == TicketStatus.Completed ||
            parent.status == TicketStatus.Void
        ) {
            throw PlateSplitPlanningException("Ticket ${parent.no} is ${parent.status} and cannot be split")
        }
        val live = parentLines.filter { !it.isRevoked }
        if (live.isEmpty()) throw PlateSplitPlanningException("Nothing to split")
        val unassigned = live.count { (it.guestNo ?: 0) <= 0 }
        if (unassigned > 0) {
            throw PlateSplitPlanningException("$unassigned item(s) are not on a plate")
        }

        // Shares that already add up to the bill discount are kept; otherwise the discount is
        // spread again over the live lines, as TicketAssembler does.
        val billDiscount = (parent.discount ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
        val allocated = live.fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare }
        val priced = if (allocated.compareTo(billDiscount) == 0) live else FinalPriceTax.apply(live, billDiscount)

        val plates = priced.groupBy { it.guestNo!! }.toSortedMap()
        val children = ArrayList<Ticket>(plates.size)
        val childLines = ArrayList<LineItem>()
        for ((plate, lines) in plates) {
            val childId = newId()
            val items = lines.map { it.copy(lineItemId = newId(), ticketId = childId, status = TicketStatus.New) }
            val share = items.fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare }
            children += Ticket(
                ticketId = childId,
                no = "${parent.no}-$plate",
                callNo = parent.callNo,
                tillId = parent.tillId,
                tillNo = parent.tillNo,
                cashierId = parent.cashierId,
                cashier = parent.cashier,
                status = TicketStatus.New,
                tableSessionId = parent.tableSessionId,
                parentTicketId = parent.ticketId,
                splitMethod = SplitMethod.ByPlate,
                guestNo = plate,
                guestCount = plates.size,
                customerName = parent.customerName,
                customerId = parent.customerId,
                customerTaxId = parent.customerTaxId,
                date = parent.date,
                timestamp = at,
                channel = parent.channel,
                delivery = parent.delivery,
                discount = share.takeIf { it.signum() > 0 },
                operationId = parent.operationId,
                items = items,
            )
            childLines += items
        }
        return PlateSplitPlan(
            parent = parent.copy(status = TicketStatus.Split, items = parentLines),
            children = children,
            childLines = childLines,
            sideEffectOwnerTicketId = parent.ticketId,
            reusedExisting = false,
        )
    }
}
