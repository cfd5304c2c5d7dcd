/*
 * Computes provider and assistant commissions for ticket lines from active product rules, and
 * turns a ticket into pending commission records. preview and previewAssistant produce the rounded
 * per-line amounts. previewTotal sums them, and build reuses them and adds a tip row. recordedKeys
 * derives keys for rows already stored, so that build, given them as alreadyRecorded, skips those
 * rows. Repeated keys within one build call are also skipped.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.CommissionKind
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRole
import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.CommissionStatus
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Ticket
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

object CommissionCalculator {

    /**
     * Divisor that turns a percentage into a fraction.
     */
    private val HUNDRED: BigDecimal = BigDecimal("100")

    /**
     * Returns zero when there is no provider (null or EMPTY_UUID), the subtotal is zero or
     * negative, or no active rule exists for the product. It divides to 10 decimal places and then
     * rounds to cents, both half-even; for example, 45.50 at 15 percent gives 682.50 / 100 =
     * 6.825, which rounds to 6.82.
     */
    fun preview(line: LineItem, rules: List<CommissionRule>): BigDecimal {
        val serviceProviderId = line.serviceProviderId
        if (serviceProviderId == null || serviceProviderId == EMPTY_UUID) return BigDecimal.ZERO
        if (line.subTotal <= BigDecimal.ZERO) return BigDecimal.ZERO
        val rule = ruleFor(line.productId, rules) ?: return BigDecimal.ZERO
        return line.subTotal
            .multiply(rule.commissionPercent)
            .divide(HUNDRED, 10, RoundingMode.HALF_EVEN)
            .setScale(2, RoundingMode.HALF_EVEN)
    }

    /**
     * Same computation as preview but keyed on assistantId and assistantPercent; it also returns
     * zero when the rule's assistant percent is not positive.
     */
    fun previewAssistant(line: LineItem, rules: List<CommissionRule>): BigDecimal {
        val assistantId = line.assistantId
        if (assistantId == null || assistantId == EMPTY_UUID) return BigDecimal.ZERO
        if (line.subTotal <= BigDecimal.ZERO) return BigDecimal.ZERO
        val rule = ruleFor(line.productId, rules) ?: return BigDecimal.ZERO
        if (rule.assistantPercent <= BigDecimal.ZERO) return BigDecimal.ZERO
        return line.subTotal
            .multiply(rule.assistantPercent)
            .divide(HUNDRED, 10, RoundingMode.HALF_EVEN)
            .setScale(2, RoundingMode.HALF_EVEN)
    }

    /**
     * Adds the provider and assistant amounts over every line; the ticket tip is not included.
     */
    fun previewTotal(lines: List<LineItem>, rules: List<CommissionRule>): BigDecimal =
        lines.fold(BigDecimal.ZERO) {
                acc, l -> acc.add(preview(l, rules)).add(previewAssistant(l, rules))
        }

    /**
     * Returns an empty list for a ticket whose id is EMPTY_UUID. newId is called once per emitted
     * record, locationId is stored as serviceAppointmentId, and reference is stored as receiptNo.
     */
    fun build(
        ticket: Ticket,
        rules: List<CommissionRule>,
        today: LocalDate,
        newId: () -> UUID,
        alreadyRecorded: Set<CommissionKey> = emptySet(),
        locationId: java.util.UUID? = null,
        reference: String? = null,
    ): List<CommissionRecord> {
        if (ticket.ticketId == EMPTY_UUID) return emptyList()
        val out = mutableListOf<CommissionRecord>()
        // A copy, so alreadyRecorded is left untouched and keys emitted during this call also
        // block repeats.
        val seen = alreadyRecorded.toMutableSet()

        fun emitRow(
            key: CommissionKey, employeeId: UUID, productId: UUID,
            baseAmount: BigDecimal, percent: BigDecimal, commission: BigDecimal,
            description: String?,
        ) {
            // add returns false when the key is already present, so each key yields at most one
            // row.
            if (!seen.add(key)) return
            out.add(
                CommissionRecord(
                    commissionRecordId = newId(),
                    employeeId = employeeId,
                    ticketId = ticket.ticketId,
                    serviceAppointmentId = locationId, productId = productId,
                    serviceAmount = baseAmount, commissionPercent = percent,
                    commissionAmount = commission, date = today,
                    status = CommissionStatus.Pending,
                    lineItemId = key.lineItemId, kind = key.kind, role = key.role,
                    description = description, receiptNo = reference,
                )
            )
        }

        for (line in ticket.items) {
            val rule = ruleFor(line.productId, rules)

            val provider = line.serviceProviderId?.takeIf { it != EMPTY_UUID }
            if (provider != null) {
                val key = CommissionKey(ticket.ticketId, line.lineItemId, CommissionRole.Provider, CommissionKind.Earning)
                // A line paid from a package balance still gets a provider row, but its base,
                // percent and commission are all zero.
                if (line.servicePackageBalanceId != null) {
                    emitRow(
                        key = key,
                        employeeId = provider,
                        productId = line.productId,
                        baseAmount = BigDecimal.ZERO,
                        percent = BigDecimal.ZERO,
                        commission = BigDecimal.ZERO,
                        description = line.description,
                    )
                } else {
                    val amount = preview(line, rules)
                    // preview already returns zero when there is no rule; checking rule here lets
                    // its commissionPercent be read.
                    if (amount > BigDecimal.ZERO && rule != null) {
                        emitRow(
                            key = key,
                            employeeId = provider,
                            productId = line.productId,
                            baseAmount = line.subTotal,
                            percent = rule.commissionPercent,
                            commission = amount,
                            description = line.description,
                        )
                    }
                }
            }

            val assistant = line.assistantId?.takeIf { it != EMPTY_UUID }
            // Unlike providers, assistants get no row at all on package-balance lines.
            if (assistant != null && rule != null && line.servicePackageBalanceId == null) {
                val amount = previewAssistant(line, rules)
                if (amount > BigDecimal.ZERO) {
                    emitRow(
                        key = CommissionKey(ticket.ticketId, line.lineItemId, CommissionRole.Assistant, CommissionKind.Earning),
                        employeeId = assistant,
                        productId = line.productId,
                        baseAmount = line.subTotal,
                        percent = rule.assistantPercent,
                        commission = amount,
                        description = line.description,
                    )
                }
            }
        }

        // The tip becomes one ticket-level row with no line item and EMPTY_UUID as product. It is
        // emitted only for a positive tip with a real recipient, and the tip amount goes straight
        // into commission.
        val tipRecipient = ticket.tipEmployeeId?.takeIf { it != EMPTY_UUID }
        if (ticket.tipAmount > BigDecimal.ZERO && tipRecipient != null) {
            emitRow(
                key = CommissionKey(ticket.ticketId, null, CommissionRole.Provider, CommissionKind.Tip),
                employeeId = tipRecipient,
                productId = EMPTY_UUID,
                baseAmount = BigDecimal.ZERO,
                percent = BigDecimal.ZERO,
                commission = ticket.tipAmount,
                description = null,
            )
        }

        return out
    }

    /**
     * Tip rows and rows carrying a line item map directly to keys. Earning rows without a line
     * item are matched to the first ticket line with the same product and the same employee in the
     * row's role whose key is not yet in the set, so two such rows for identical lines claim
     * different lines.
     */
    fun recordedKeys(ticket: Ticket, existing: List<CommissionRecord>): Set<CommissionKey> {
        return buildSet {
            existing.filter { it.kind == CommissionKind.Tip || it.lineItemId != null }.forEach { row ->
                add(CommissionKey(row.ticketId, row.lineItemId, row.role, row.kind))
            }
            val keyedEligibleRows = existing.filter {
                it.kind == CommissionKind.Earning && it.lineItemId == null
            }
            for (row in keyedEligibleRows) {
                val match = ticket.items.firstOrNull { line ->
                    line.productId == row.productId &&
                        (if (row.role == CommissionRole.Assistant) line.assistantId else line.serviceProviderId) == row.employeeId &&
                        CommissionKey(ticket.ticketId, line.lineItemId, row.role, CommissionKind.Earning) !in this
                }
                // The key built here takes the default kind, Earning; a row with no matching line
                // adds nothing.
                match?.let { add(CommissionKey(ticket.ticketId, it.lineItemId, row.role)) }
            }
        }
    }

    /**
     * The first active rule for the product wins, so list order decides between duplicates.
     */
    private fun ruleFor(productId: UUID, rules: List<CommissionRule>): CommissionRule? =
        rules.firstOrNull { it.productId == productId && it.isActive }
}
