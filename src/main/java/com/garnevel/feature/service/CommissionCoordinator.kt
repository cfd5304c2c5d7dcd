package com.garnevel.feature.service

import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Ticket
import com.garnevel.feature.checkout.CommissionCalculator
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * Coordinates service-commission preview + create against the [CommissionPort], delegating the
 * calculation and record building to [CommissionCalculator].
 *
 * Create skips keys already recorded for the ticket, so a repeated call only saves what is
 * still missing.
 */
class CommissionCoordinator(
  private val port: CommissionPort,
  private val newId: () -> UUID,
  private val today: () -> LocalDate,
) {
  /** Preview for a single cart line (main + assistant share) — no write. */
  fun preview(line: LineItem, rules: List<CommissionRule>): BigDecimal =
    CommissionCalculator.preview(line, rules) + CommissionCalculator.previewAssistant(line, rules)

  /** Preview total over several lines. */
  fun previewTotal(lines: List<LineItem>, rules: List<CommissionRule>): BigDecimal =
    CommissionCalculator.previewTotal(lines, rules)

  /**
   * Create commissions for the [ticket] lines not yet covered by an existing commission on
   * this ticket, recording them against [appointmentId]/[receiptNo]. When records already
   * existed and nothing new was created, [CommissionCreationResult.replayed] is true.
   */
  fun create(
    ticket: Ticket,
    appointmentId: UUID?,
    rules: List<CommissionRule>,
    receiptNo: String? = null,
  ): CommissionCreationResult {
    // Existing records are loaded before building so that lines already recorded for this ticket
    // are skipped, and only the missing commissions are built.
    val existing = port.forTicket(ticket.ticketId)
    val builds = CommissionCalculator.build(
      ticket,
      rules,
      today(),
      newId,
      CommissionCalculator.recordedKeys(ticket, existing),
      appointmentId,
      receiptNo,
    )
    // If a save throws partway, the earlier saves stay stored, and a repeat call skips them as
    // existing.
    val created = builds.map(port::save)
    // With no earlier records and nothing built, replayed stays false and createdCount is zero.
    return CommissionCreationResult(
      records = existing + created,
      createdCount = created.size,
      replayed = existing.isNotEmpty() && created.isEmpty(),
    )
  }
}
