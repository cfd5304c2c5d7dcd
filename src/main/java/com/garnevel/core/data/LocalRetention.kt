/*
 * Deletes aged rows from the local mirror tables inside one database transaction and returns how
 * many of each kind went. prune first loads the outbox's pending ids per entity, then sweeps
 * receipts, standalone tickets, returned receipts, cash movements, cancellation logs and tills in
 * that order. The receipt pass records what it removed so the returned-receipt pass can treat
 * those receipts as gone. The till pass runs last so that it only sees tickets that survived. Age
 * is judged against a cutoff of now minus the clamped retention days.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Local retention sweep for the terminal SQLite mirror.
 *
 * Prunes old material that is no longer needed for local offline operation: receipts
 * and their sale mirrors, tickets, returned receipts whose receipt is gone, drained
 * cancellation / cash-movement logs, and closed tills. Anything still pending in the
 * outbox or belonging to the current till is kept.
 */
class LocalRetention(private val db: GarneVelDatabase, private val outbox: MessageOutbox) {

    /**
     * The tickets count adds tickets removed together with their receipt to standalone tickets
     * removed in the second pass.
     */
    data class Result(
        val receipts: Int,
        val tickets: Int,
        val refunds: Int,
        val cashMovements: Int,
        val cancellations: Int,
        val tills: Int,
    ) { val total: Int get() = receipts + tickets + refunds + cashMovements + cancellations + tills }

    /**
     * All deletes run in one transaction, so an exception partway through leaves none of them
     * applied.
     */
    fun prune(configuredDays: Int?, now: OffsetDateTime, tillId: UUID?): Result = db.transactionWithResult {
        val days = days(configuredDays).toLong()
        // For example, a configuredDays of 7 is raised to 14, so rows older than 14 days before
        // now qualify.
        val cutoff = now.minusDays(days)
        val currentTillId = tillId?.toString()

        // Ids are lowercased once here, and each comparison below lowercases the row's id, so
        // differing letter case cannot let a pending row slip through.
        val pendingTicketIds = pendingIds("Ticket")
        val pendingReceiptIds = pendingIds("Receipt")
        val pendingLineItemIds = pendingIds("LineItem")
        val pendingPaymentIds = pendingIds("Payment")
        val pendingReturnedReceiptIds = pendingIds("ReturnedReceipt")
        val pendingSalesTillIds = pendingIds("SalesTill")

        val sales = db.salesMirrorQueries
        val returns = db.returnsMirrorQueries

        val deletedReceiptIds = mutableSetOf<String>()
        val deletedTicketIds = mutableSetOf<String>()

        for (row in sales.selectReceiptRetentionRows().executeAsList()) {
            if (!isOld(cutoff, row.timestamp)) continue
            // A receipt whose JSON does not decode is kept, because its till and ticket cannot be
            // checked.
            val receipt = runCatching { JsonCodec.decodeReceipt(row.json) }.getOrNull() ?: continue
            if (currentTillId != null && receipt.tillId.toString() == currentTillId) continue
            val ticketId = receipt.ticketId.toString()
            // Line items and payments are looked up by the ticket and receipt pair, and if any of
            // them is pending, the whole sale stays.
            val receiptLineIds = sales.selectLineItemIdsForTicket(ticketId, row.receiptId).executeAsList()
            val receiptPaymentIds = sales.selectPaymentIdsForTicket(ticketId, row.receiptId).executeAsList()

            if (row.receiptId.lowercase() in pendingReceiptIds ||
                ticketId in pendingTicketIds ||
                receiptLineIds.any { it.lowercase() in pendingLineItemIds } ||
                receiptPaymentIds.any { it.lowercase() in pendingPaymentIds }
            ) continue

            // Dependent rows go first, so that none is left pointing at a removed receipt or
            // ticket.
            sales.deletePaymentAuditLogsForSale(ticketId, row.receiptId)
            sales.deletePaymentsForSale(ticketId, row.receiptId)
            sales.deleteLineItemsForSale(ticketId, row.receiptId)
            sales.deleteReceipt(row.receiptId)
            sales.deleteTicket(ticketId)

            deletedReceiptIds.add(row.receiptId.lowercase())
            deletedTicketIds.add(ticketId)
        }

        var ticketsDeleted = 0
        for (row in sales.selectTicketRetentionRows().executeAsList()) {
            if (!isOld(cutoff, row.timestamp)) continue
            if (row.ticketId.lowercase() in pendingTicketIds) continue
            if (currentTillId != null && row.tillId == currentTillId) continue

            // A ticket without a receipt passes its own id as both keys to the sale queries.
            val lineIds = sales.selectLineItemIdsForTicket(row.ticketId, row.ticketId).executeAsList()
            if (lineIds.any { it.lowercase() in pendingLineItemIds }) continue

            sales.deletePaymentAuditLogsForSale(row.ticketId, row.ticketId)
            sales.deletePaymentsForSale(row.ticketId, row.ticketId)
            sales.deleteLineItemsForSale(row.ticketId, row.ticketId)
            sales.deleteTicket(row.ticketId)
            ticketsDeleted += 1
        }

        var refundsDeleted = 0
        for (row in returns.selectReturnedReceiptRetentionRows().executeAsList()) {
            if (!isOld(cutoff, row.timestamp)) continue
            if (row.returnedReceiptId.lowercase() in pendingReturnedReceiptIds) continue
            val receiptId = row.receiptId?.lowercase()
            // A return with no linked receipt is kept.
            if (receiptId == null) continue

            // A return is removed only once its receipt is gone, either earlier in this sweep or
            // before it; checking deletedReceiptIds first avoids a lookup for receipts removed
            // above.
            val stillSettled = receiptId in deletedReceiptIds || sales.selectReceiptById(receiptId).executeAsOneOrNull() == null
            if (!stillSettled) continue

            val returned = runCatching { JsonCodec.decodeReturnedReceipt(row.json) }.getOrNull() ?: continue
            if (currentTillId != null && returned.returnedTillId.toString() == currentTillId) continue

            returns.deleteReturnedReceipt(row.returnedReceiptId)
            refundsDeleted += 1
        }

        var movementsDeleted = 0
        for (row in db.cashMovementMirrorQueries.selectDrainedForRetention().executeAsList()) {
            if (!isOld(cutoff, row.movementTs)) continue
            // Rows belonging to the current till are kept.
            if (row.salesTillId == currentTillId) continue
            db.cashMovementMirrorQueries.deleteById(row.cashMovementId)
            movementsDeleted += 1
        }

        var cancellationsDeleted = 0
        for (row in db.cancellationLogMirrorQueries.selectDrainedForRetention().executeAsList()) {
            if (!isOld(cutoff, row.logTs)) continue
            if (row.salesTillId == currentTillId) continue
            db.cancellationLogMirrorQueries.deleteById(row.cancellationLogId)
            cancellationsDeleted += 1
        }

        val cutoffDate = cutoff.toLocalDate()
        // Tickets are re-read after the deletions above, so a till stays only while a surviving
        // ticket still names it.
        val tillsInUse = sales.selectTicketRetentionRows().executeAsList().mapNotNull { row -> row.tillId }.toSet()
        var tillsDeleted = 0
        for (row in db.tillMirrorQueries.selectForRetention().executeAsList()) {
            if (row.tillDate == null) continue
            // Only the first ten characters are parsed, so a date-time value is reduced to its
            // date; a missing or unparseable date keeps the till.
            val date = runCatching { LocalDate.parse(row.tillDate.take(10)) }.getOrNull() ?: continue
            // A till dated on the cutoff day itself is kept, since only strictly earlier dates
            // qualify.
            if (!date.isBefore(cutoffDate)) continue
            // The status match is exact, so only the value "Open" protects a till here.
            if (row.status == "Open") continue
            if (row.salesTillId == currentTillId) continue
            if (row.salesTillId.lowercase() in pendingSalesTillIds) continue
            if (row.salesTillId in tillsInUse) continue
            db.tillMirrorQueries.deleteById(row.salesTillId)
            tillsDeleted += 1
        }

        // The receipts count is the number of distinct lowercased receipt ids removed.
        Result(
            receipts = deletedReceiptIds.size,
            tickets = deletedTicketIds.size + ticketsDeleted,
            refunds = refundsDeleted,
            cashMovements = movementsDeleted,
            cancellations = cancellationsDeleted,
            tills = tillsDeleted,
        )
    }

    private fun pendingIds(entityName: String): Set<String> =
        outbox.pendingEntityIds(entityName).mapTo(mutableSetOf()) { it.lowercase() }

    /**
     * A null or unparseable timestamp counts as not old, so such rows are never pruned, and a
     * timestamp equal to the cutoff is kept too.
     */
    private fun isOld(cutoff: OffsetDateTime, timestamp: String?): Boolean {
        if (timestamp == null) return false
        val parsed = runCatching { OffsetDateTime.parse(timestamp) }.getOrNull() ?: return false
        return parsed.isBefore(cutoff)
    }

    companion object {
        const val DEFAULT_DAYS = 49
        const val MIN_DAYS = 14
        const val MAX_DAYS = 3650

        /**
         * With null the default of 49 is used, 5 becomes 14 and 5000 becomes 3650.
         */
        fun days(configured: Int?): Int = (configured ?: DEFAULT_DAYS).coerceIn(MIN_DAYS, MAX_DAYS)
    }
}
