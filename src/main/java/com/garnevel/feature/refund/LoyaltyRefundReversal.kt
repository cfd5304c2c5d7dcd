/*
 * Computes the loyalty ledger rows that undo a sale's points for a refund. build scales the sale's
 * redeemed and earned totals by the refunded share of the paid amount. It emits at most one
 * give-back row, then one claw-back row, carrying the running balance through both. Row ids are
 * name-based UUIDs derived from the returned receipt, so a repeated call yields the same ids and
 * existingLedgerIds suppresses rows already written.
 */
package com.garnevel.feature.refund

import com.garnevel.core.model.LoyaltyProgramPoint
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

/**
 * Builds the loyalty ledger rows that reverse a sale's points in proportion to the refunded
 * share of the paid amount. Redeemed points are given back before earned points are
 * reversed, the running balance is clamped at zero, and rows whose stable ids already exist
 * are skipped.
 */
object LoyaltyRefundReversal {

    /**
     * Index 0 is the redemption give-back id and index 1 the earned claw-back id; build reads them
     * by these positions.
     */
    fun expectedRowIds(returnedReceiptId: UUID): List<UUID> = listOf(
        stableId(returnedReceiptId, GIVE_BACK),
        stableId(returnedReceiptId, CLAW_BACK),
    )

    fun build(input: LoyaltyRefundReversalInput): LoyaltyRefundReversalResult {
        // A non-positive amount yields no rows and hands back the balance unchanged.
        if (input.paidAmount <= BigDecimal.ZERO || input.refundedAmount <= BigDecimal.ZERO) {
            return LoyaltyRefundReversalResult(emptyList(), input.currentBalance)
        }

        // Skips rows whose remarks start the way this builder's own rows do, so earlier reversals
        // are not counted as sale points.
        val saleRows = input.saleLedger.filterNot { it.remarks.startsWith("Refund -") }
        val redeemed = saleRows.sumOf { it.pointsOut }
        val earned = saleRows.sumOf { it.pointsIn }
        // DECIMAL128 keeps the division from failing on a non-terminating quotient; clamping to
        // [0, 1] means a refund above the paid amount reverses at most the whole sale.
        val ratio = input.refundedAmount
            .divide(input.paidAmount, MathContext.DECIMAL128)
            .min(BigDecimal.ONE)
            .max(BigDecimal.ZERO)

        // For example, paid 100 and refunded 25 give ratio 0.25, so redeemed 40 gives back 10.00
        // and earned 12 reverses 3.00.
        val redemptionReturn = redeemed.multiply(ratio).setScale(2, RoundingMode.HALF_UP)
        val earnedReversal = earned.multiply(ratio).setScale(2, RoundingMode.HALF_UP)
        val expectedIds = expectedRowIds(input.returnedReceiptId)
        var balance = input.currentBalance
        val rows = ArrayList<LoyaltyProgramPoint>(2)

        // The credit comes before the debit, so with balance 2 adding 10 and then subtracting 3
        // leaves 9.
        if (redemptionReturn > BigDecimal.ZERO && expectedIds[0] !in input.existingLedgerIds) {
            balance += redemptionReturn
            rows += row(
                input = input,
                element = balance,
                rowId = expectedIds[0],
                pointsIn = redemptionReturn,
                pointsOut = BigDecimal.ZERO,
                remarks = "Refund - redemption returned",
            )
        }
        if (earnedReversal > BigDecimal.ZERO && expectedIds[1] !in input.existingLedgerIds) {
            // Clamped at zero: balance 1 minus 3.00 records 0, not -2.
            balance = (balance - earnedReversal).max(BigDecimal.ZERO)
            rows += row(
                input = input,
                element = balance,
                rowId = expectedIds[1],
                pointsIn = BigDecimal.ZERO,
                pointsOut = earnedReversal,
                remarks = "Refund - earned points reversed",
            )
        }
        return LoyaltyRefundReversalResult(rows, balance)
    }

    private fun row(
        input: LoyaltyRefundReversalInput,
        element: BigDecimal,
        rowId: UUID,
        pointsIn: BigDecimal,
        pointsOut: BigDecimal,
        remarks: String,
    ) = LoyaltyProgramPoint(
        rowId,
        input.loyaltyProgramId,
        input.customerId,
        input.programCode,
        input.ticketNo,
        input.ticketId,
        pointsIn,
        pointsOut,
        element,
        input.receiptNo,
        remarks,
        input.timestamp.toLocalDate(),
        input.timestamp,
    )

    /**
     * Name-based (MD5) UUID, so the same receipt and leg always give the same id.
     */
    private fun stableId(returnedReceiptId: UUID, leg: String): UUID =
        UUID.nameUUIDFromBytes("garnevel-full|loyalty-refund|$returnedReceiptId|$leg".toByteArray())

    private const val GIVE_BACK = "redeemed-returned"
    private const val CLAW_BACK = "earned-reversed"
}
