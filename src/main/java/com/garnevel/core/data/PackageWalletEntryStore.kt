/*
 * Mirrors package wallet entries in a local table, where each row holds the entry's JSON next to
 * indexed columns derived from that same entry object. Local writes from record and resolve stamp
 * the entry PendingPush with bc_sort 0, while upsertPulled stores pulled entries as Synced with
 * bc_sort 1. Every read decodes the JSON column, so the sync fields written into the JSON are what
 * callers see. A push cycle reads pending(limit), sends those entries, then passes their ids to
 * markDrained, and pendingCount reports the backlog.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries
import com.garnevel.core.model.PackageConflictResolution
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec

import java.time.OffsetDateTime
import java.util.UUID

/**
 * The package wallet entries mirror. Entries are stored as JSON alongside a few indexed columns.
 */
class PackageWalletEntryStore(private val db: GarneVelDatabase) {
    /**
     * Every statement goes through q, while db is kept for opening transactions.
     */
    private val q: ServiceMirrorQueries = db.serviceMirrorQueries

    /** Records a new entry for push, leaving an existing row with the same id untouched. */
    fun record(entry: PackageWalletEntry) {
        // Sync fields are reset before encoding, so the stored JSON shows the entry as awaiting
        // push whatever sync state the caller's copy carried.
        val pending = entry.copy(
            syncStatus = SyncStatus.PendingPush,
            lastSyncDirection = SyncDirection.Push,
            lastSyncError = null,
            drainedTimestamp = null,
        )
        // needs_decision is written as 0 here regardless of entry.needsDecision. Because the
        // insert is skipped when the id exists, recording the same id twice keeps the first
        // version.
        q.insertPackageWalletEntryIfAbsent(
            package_wallet_entry_id = pending.packageWalletEntryId.toString(),
            customer_package_balance_id = pending.customerPackageBalanceId.toString(),
            customer_id = pending.customerId.toString(),
            kind = pending.kind.name,
            occurred_at_ms = pending.occurredAt.toInstant().toEpochMilli(),
            needs_decision = 0L,
            json = JsonCodec.encodePackageWalletEntry(pending),
            bc_sort = 0L,
        )
    }

    /**
     * Upserts an entry delivered by a pull batch. An incoming entry without a resolution does not
     * replace an undrained local entry that already carries one.
     */
    fun upsertPulled(entry: PackageWalletEntry) {
        // The lookup and the replace share one transaction, so the conflict check judges the same
        // row that gets overwritten.
        db.transaction {
            val existing = q.selectPackageWalletEntryById(entry.packageWalletEntryId.toString())
                .executeAsOneOrNull()
            // A local conflict needs both an undrained row (drained == 0) and a stored resolution
            // other than None. Example: a local row resolved by staff and not yet drained, then a
            // pull delivers the same id with resolution None, so the pull is skipped; a pulled
            // copy that carries its own resolution still overwrites it.
            val existingLocalConflict = existing != null &&
                existing.drained == 0L &&
                JsonCodec.decodePackageWalletEntry(existing.json).resolution != PackageConflictResolution.None
            if (existingLocalConflict && entry.resolution == PackageConflictResolution.None) {
                return@transaction
            }
            // In every other case the pulled entry overwrites the row, including a pending local
            // one, and needs_decision follows the incoming needsDecision flag.
            q.replacePackageWalletEntry(
                package_wallet_entry_id = entry.packageWalletEntryId.toString(),
                customer_package_balance_id = entry.customerPackageBalanceId.toString(),
                customer_id = entry.customerId.toString(),
                kind = entry.kind.name,
                occurred_at_ms = entry.occurredAt.toInstant().toEpochMilli(),
                needs_decision = if (entry.needsDecision) 1L else 0L,
                json = JsonCodec.encodePackageWalletEntry(
                    entry.copy(
                        syncStatus = SyncStatus.Synced,
                        lastSyncDirection = SyncDirection.Pull,
                        lastSyncError = null,
                        drainedTimestamp = null,
                    ),
                ),
                bc_sort = 1L,
            )
        }
    }

    /** Applies a staff resolution to a conflicted entry and queues it for push. */
    fun resolve(
        entryId: UUID,
        resolution: PackageConflictResolution,
        resolvedBy: String,
        resolvedAt: OffsetDateTime,
        reason: String?,
        resolutionTicketId: UUID? = null,
    ): PackageWalletEntry {
        // None is rejected before any database work begins.
        require(resolution != PackageConflictResolution.None) { "A decision is required" }
        var resolved: PackageWalletEntry? = null
        db.transaction {
            // Throwing inside the transaction block ends it without writing anything.
            val current = byId(entryId) ?: throw IllegalArgumentException("Wallet entry $entryId was not found")
            // A null or blank reason keeps the stored one. For example, "  " becomes null through
            // ifBlank and falls back to current.reason. A null ticket id likewise keeps the
            // current one.
            val updated = current.copy(
                resolution = resolution,
                resolvedBy = resolvedBy,
                resolvedAt = resolvedAt,
                reason = reason?.ifBlank { null } ?: current.reason,
                resolutionTicketId = resolutionTicketId ?: current.resolutionTicketId,
                syncStatus = SyncStatus.PendingPush,
                lastSyncDirection = SyncDirection.Push,
                lastSyncError = null,
                drainedTimestamp = null,
            )
            // needs_decision is cleared to 0 because a decision now exists.
            q.replacePackageWalletEntry(
                package_wallet_entry_id = updated.packageWalletEntryId.toString(),
                customer_package_balance_id = updated.customerPackageBalanceId.toString(),
                customer_id = updated.customerId.toString(),
                kind = updated.kind.name,
                occurred_at_ms = updated.occurredAt.toInstant().toEpochMilli(),
                needs_decision = 0L,
                json = JsonCodec.encodePackageWalletEntry(updated),
                bc_sort = 0L,
            )
            resolved = updated
        }
        // resolved is always set when the transaction block finishes without throwing, so the
        // check cannot fail on that path.
        return checkNotNull(resolved)
    }

    /**
     * Returns null when no row has this id.
     */
    fun byId(id: UUID): PackageWalletEntry? =
        q.selectPackageWalletEntryById(id.toString()).executeAsOneOrNull()?.json?.let { JsonCodec.decodePackageWalletEntry(it) }

    fun forBalance(balanceId: UUID): List<PackageWalletEntry> =
        q.selectPackageWalletEntriesForBalance(balanceId.toString())
            .executeAsList().map { JsonCodec.decodePackageWalletEntry(it) }

    fun forCustomer(customerId: UUID): List<PackageWalletEntry> =
        q.selectPackageWalletEntriesForCustomer(customerId.toString())
            .executeAsList().map { JsonCodec.decodePackageWalletEntry(it) }

    fun needingDecision(): List<PackageWalletEntry> =
        q.selectPackageWalletEntriesNeedingDecision().executeAsList().map(JsonCodec::decodePackageWalletEntry)

    /** Undrained entries for the next push batch. */
    fun pending(limit: Long): List<PackageWalletEntry> =
        q.selectPendingPackageWalletEntries(limit).executeAsList().map { JsonCodec.decodePackageWalletEntry(it) }

    fun pendingCount(): Long = q.countPendingPackageWalletEntries().executeAsOne()

    fun markDrained(ids: List<UUID>) {
        // An empty list returns early, so no statement runs with an empty id list.
        if (ids.isEmpty()) return
        q.markPackageWalletEntriesDrained(ids.map { it.toString() })
    }

    internal fun deletePulled(id: UUID): QueryResult<Long> = q.deletePulledPackageWalletEntry(id.toString())
}
