/*
 * Stores trade-in allocation records as rows of strings and converts them back. Ids, amounts and
 * the update time are written as text; nullable ids stay null. save writes a record through one
 * upsert. The lookups rebuild records through toRecord. update reads a record, applies the
 * caller's change and writes the result back through save with a higher version.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.JewelleryCustodyQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TradeInAllocation
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

class TradeInAllocationStore(db: GarneVelDatabase) {

    private val q: JewelleryCustodyQueries = db.jewelleryCustodyQueries

    /**
     * Writes version and updatedAt exactly as the record carries them and returns the same
     * instance it was given. Only update bumps these two fields.
     */
    fun save(r: TradeInAllocationRecord): TradeInAllocationRecord {
        // Amounts go through toPlainString so the text has no exponent, which BigDecimal(String)
        // reads back exactly. For example, BigDecimal("1E+3") is written as "1000".
        q.upsertAllocation(
            r.allocationId.toString(),
            r.goldBuyBackId.toString(),
            r.buyBackNo,
            r.draftId?.toString(),
            r.customerId?.toString(),
            r.ownerCashierId?.toString(),
            r.ownerCashierName,
            r.terminalId?.toString(),
            r.value.toPlainString(),
            r.netWeightGrams.toPlainString(),
            r.applied.toPlainString(),
            r.payout.toPlainString(),
            r.payoutMethod,
            r.payoutReference,
            r.retained.toPlainString(),
            r.state.name,
            r.operationId?.toString(),
            r.ticketId?.toString(),
            r.seq,
            r.version,
            r.note,
            r.updatedAt.toString(),
        )
        return r
    }

    /**
     * Load the current record, let [change] produce its successor, and persist that successor
     * with one more than the version it read and [at] as its update time. Returns null when
     * there is no record, and the current record unchanged when [change] returns an equal one.
     */
    fun update(
        id: UUID,
        at: OffsetDateTime,
        change: (TradeInAllocationRecord) -> TradeInAllocationRecord,
    ): TradeInAllocationRecord? {
        val current = byId(id) ?: return null
        val next = change(current)
        // If the change returns an equal record, nothing is written, so version and updatedAt keep
        // the values that were read.
        if (next == current) return current
        // Any version or updatedAt set inside change is overwritten here. A record read at version
        // 4 is saved as version 5 with updatedAt = at.
        return save(next.copy(version = current.version + 1, updatedAt = at))
    }

    /**
     * executeAsOneOrNull gives null when no row matches, so a missing id returns null instead of
     * throwing.
     */
    fun byId(id: UUID): TradeInAllocationRecord? =
        q.selectAllocationById(id.toString()).executeAsOneOrNull()?.toRecord()

    fun byBuyBack(id: UUID): TradeInAllocationRecord? =
        q.selectAllocationByBuyBack(id.toString()).executeAsOneOrNull()?.toRecord()

    fun forDraft(draftId: UUID): List<TradeInAllocationRecord> =
        q.selectAllocationsForDraft(draftId.toString()).executeAsList().map { it.toRecord() }

    fun open(): List<TradeInAllocationRecord> =
        q.selectOpenAllocations().executeAsList().map { it.toRecord() }

    /**
     * UUID.fromString, BigDecimal and OffsetDateTime.parse throw on malformed column text. Only
     * the state column has a fallback.
     */
    private fun TradeInAllocation.toRecord(): TradeInAllocationRecord = TradeInAllocationRecord(
        allocationId = UUID.fromString(allocationId),
        goldBuyBackId = UUID.fromString(goldBuyBackId),
        buyBackNo = buyBackNo,
        draftId = draftId?.let(UUID::fromString),
        customerId = customerId?.let(UUID::fromString),
        ownerCashierId = ownerCashierId?.let(UUID::fromString),
        ownerCashierName = ownerCashierName,
        terminalId = terminalId?.let(UUID::fromString),
        value = BigDecimal(value),
        netWeightGrams = BigDecimal(netWeightGrams),
        applied = BigDecimal(applied),
        payout = BigDecimal(payout),
        payoutMethod = payoutMethod,
        payoutReference = payoutReference,
        retained = BigDecimal(retained),
        // An unknown state name falls back to Orphan rather than failing the read.
        state = runCatching { TradeInAllocationState.valueOf(state) }
            .getOrDefault(TradeInAllocationState.Orphan),
        operationId = operationId?.let(UUID::fromString),
        ticketId = ticketId?.let(UUID::fromString),
        seq = seq,
        version = version,
        note = note,
        updatedAt = OffsetDateTime.parse(updatedAt),
    )
}
