/*
 * Writes a split of a parent ticket into child tickets and reports which children are settled.
 * createOrResume and load both read stored children through SalesStore and rebuild a plan with
 * PlateSplitPlanner inside one database transaction. Only a plan that the planner does not mark as
 * reused is persisted, with each ticket and line upserted and then queued in the outbox.
 * settlementOutcome builds on load, so it never writes anything.
 */
package com.garnevel.core.data

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.feature.checkout.PlateSplitIds
import com.garnevel.feature.checkout.PlateSplitPlan
import com.garnevel.feature.checkout.PlateSplitPlanner

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Local write boundary for the plate split. Creating or resuming a split runs in one SQLDelight
 * transaction.
 */
class PlateSplitStore(
  private val sales: SalesStore,
  private val outbox: MessageOutbox,
  private val newId: () -> UUID = PlateSplitIds::nextUuid7,
) {
  /** Create the split, or resume an existing one from its stored children. */
  fun createOrResume(
    parent: Ticket,
    sourceLines: List<LineItem>,
    at: OffsetDateTime,
  ): PlateSplitPlan = sales.db.transactionWithResult {
    val existing = sales.plateSplitChildren(parent.ticketId)
    // With no stored children, the planner gets only the parent and its source lines, so every id
    // comes from newId.
    val plan = if (existing.isEmpty()) {
      PlateSplitPlanner.plan(parent, sourceLines, at, newId = newId)
    } else {
      // Prefers the stored parent and its stored lines over the caller's copies, falling back to
      // the passed values when nothing is stored.
      val currentParent = sales.ticket(parent.ticketId) ?: parent
      val currentLines = sales.lineItemsByTicket(parent.ticketId).ifEmpty { sourceLines }
      val existingLines = existing.flatMap { sales.lineItemsByTicket(it.ticketId) }
      PlateSplitPlanner.plan(
        parent = currentParent,
        sourceLines = currentLines,
        at = at,
        existingChildren = existing,
        existingChildLines = existingLines,
        newId = newId,
      )
    }
    // A reused plan reflects rows already in the database, so it is neither rewritten nor enqueued
    // again.
    if (!plan.reusedExisting) persistFresh(plan, at)
    plan
  }

  /** Load an existing split without creating/mutating anything. */
  fun load(parentTicketId: UUID): PlateSplitPlan? = sales.db.transactionWithResult {
    // Returns null for an unknown parent or a parent without children, so a split is never created
    // here.
    val parent = sales.ticket(parentTicketId) ?: return@transactionWithResult null
    val children = sales.plateSplitChildren(parentTicketId)
    if (children.isEmpty()) return@transactionWithResult null
    // Falls back to the parent ticket's own items when it has no stored line items.
    val parentLines = sales.lineItemsByTicket(parentTicketId).ifEmpty { parent.items }
    PlateSplitPlanner.plan(
      parent = parent,
      sourceLines = parentLines,
      at = parent.timestamp,
      existingChildren = children,
      existingChildLines = children.flatMap { sales.lineItemsByTicket(it.ticketId) },
      newId = newId,
    )
  }

  /** Splits the children into settled (charged or completed) and remaining ones. */
  fun settlementOutcome(parentTicketId: UUID): PlateSplitSettlementOutcome? {
    val plan = load(parentTicketId) ?: return null
    val settled = plan.children.filter { it.status.isSettledSplitChild() }.map { it.ticketId }
    val remaining = plan.children.filterNot { it.status.isSettledSplitChild() }.map { it.ticketId }
    // Finalizing needs at least one child and no remaining ones. For example, children that are
    // Charged and Completed give true, while any child in another status gives false.
    return PlateSplitSettlementOutcome(
      parentTicketId = parentTicketId,
      tableSessionId = plan.parent.tableSessionId,
      settledChildTicketIds = settled,
      remainingChildTicketIds = remaining,
      canFinalizeParentAndTable = plan.children.isNotEmpty() && remaining.isEmpty(),
    )
  }

  private fun persistFresh(plan: PlateSplitPlan, at: OffsetDateTime) {
    // Runs inside createOrResume's transaction. Tickets and lines are upserted first, then each
    // one is enqueued in the same order.
    sales.upsertTicket(plan.parent)
    for (line in plan.parent.items) sales.upsertLineItem(line)
    for (child in plan.children) sales.upsertTicket(child)
    for (line in plan.childLines) sales.upsertLineItem(line)
    enqueueTicket(plan.parent, at)
    for (line in plan.parent.items) enqueueLine(line, at)
    for (child in plan.children) enqueueTicket(child, at)
    for (line in plan.childLines) enqueueLine(line, at)
  }

  private fun enqueueTicket(ticket: Ticket, at: OffsetDateTime) {
    // The entity name doubles as the routing key, and every entry shares the OPERATION id.
    outbox.enqueueForDrain(
      entity = ENTITY_TICKET,
      entityId = ticket.ticketId.toString(),
      routingKey = ENTITY_TICKET,
      at = at,
      id = OPERATION,
    )
  }

  private fun enqueueLine(line: LineItem, at: OffsetDateTime) {
    outbox.enqueueForDrain(
      entity = ENTITY_LINE,
      entityId = line.lineItemId.toString(),
      routingKey = ENTITY_LINE,
      at = at,
      id = OPERATION,
    )
  }

  /**
   * Only Charged and Completed count as settled.
   */
  private fun TicketStatus.isSettledSplitChild(): Boolean =
    this == TicketStatus.Charged || this == TicketStatus.Completed

  private companion object {
    const val ENTITY_TICKET = "Ticket"
    const val ENTITY_LINE = "LineItem"
    const val OPERATION = "SplitByPlate"
  }
}
