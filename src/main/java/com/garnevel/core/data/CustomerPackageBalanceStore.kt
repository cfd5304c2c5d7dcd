/*
 * Keeps customer package balances in a local database mirror and tracks each row's sync state, so
 * local edits can be pushed and pulled copies merged. Writes run inside transactions that pair an
 * update or insert with a changes() check to learn whether a row was touched. A redemption appends
 * a wallet entry keyed by its own id and bumps the balance's used sessions in the same
 * transaction, so replaying that entry changes nothing. Push draining reads pending snapshots
 * together with their mutation version and passes that version back when marking rows drained or
 * failed. Stored JSON is decoded and overlaid with the sync columns by hydrate.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.PackageStatus
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.PackageWalletEntryKind
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/** Durable wallet state, drain state, and one-time redemption ledger for package balances. */
class CustomerPackageBalanceStore(private val db: GarneVelDatabase) {
    private val q: ServiceMirrorQueries = db.serviceMirrorQueries

    /**
     * Writes a balance either as a pulled copy (drained true) or as a local edit waiting to be
     * pushed, inserting the row when no existing one was updated.
     */
    fun upsert(value: CustomerPackageBalance, drained: Boolean) {
        db.transaction {
            val id = value.customerPackageBalanceId.toString()
            // An existing row keeps its ordinal; a new row takes the next ordinal for its ticket,
            // package and customer, though the ordinal is only used if an insert happens.
            val ordinal = q.selectCustomerPackageBalanceOrdinalById(id).executeAsOneOrNull()
                ?: q.nextCustomerPackageBalanceOrdinal(
                    value.ticketId.toString(),
                    value.servicePackageId.toString(),
                    value.customerId.toString(),
                ).executeAsOne()
            // Both branches clear the drained timestamp and last error; only the status and
            // direction differ between pulled and local writes.
            val prepared = if (drained) {
                value.copy(
                    syncStatus = SyncStatus.Synced,
                    lastSyncDirection = SyncDirection.Pull,
                    drainedTimestamp = null,
                    lastSyncError = null,
                )
            } else {
                value.copy(
                    syncStatus = SyncStatus.PendingPush,
                    lastSyncDirection = SyncDirection.Push,
                    drainedTimestamp = null,
                    lastSyncError = null,
                )
            }
            if (drained) {
                // A pulled balance keeps the local redemptions that have not been drained yet.
                val pendingUses = q.countUndrainedRedemptionsForBalance(id).executeAsOne().toInt()
                // Example: the server reports 3 used sessions while 2 local redemptions are not
                // yet drained, so the stored row shows 5 used sessions.
                val merged = if (pendingUses == 0) prepared else prepared.copy(usedSessions = prepared.usedSessions + pendingUses)
                updatePulled(merged)
                // changes() must be read right after the update; zero means no row matched, so the
                // pulled copy is inserted with mutation version 0.
                if (changes() == 0L) insert(merged, mutationVersion = 0, issuanceOrdinal = ordinal)
                return@transaction
            }
            // Local edits update first and fall back to an insert with mutation version 1.
            updateLocal(prepared)
            if (changes() == 0L) {
                insert(prepared, mutationVersion = 1, issuanceOrdinal = ordinal)
                // If the insert also reports no change, the update runs once more so the values
                // still reach the row.
                if (changes() == 0L) updateLocal(prepared)
            }
        }
    }

    /**
     * Issues a package balance exactly once per ticket, package, customer and issuance ordinal.
     * Repeated calls return the single stored issuance.
     */
    fun issue(value: CustomerPackageBalance, issuanceOrdinal: Int = 0): CustomerPackageBalance {
        // A negative ordinal is rejected before any transaction starts.
        require(issuanceOrdinal >= 0) { "Issuance ordinal must not be negative" }
        var persisted: CustomerPackageBalance? = null
        db.transaction {
            // When a balance already exists for this identity it is returned as stored, and the
            // passed value is ignored.
            persisted = byIssueIdentity(
                value.ticketId,
                value.servicePackageId,
                value.customerId,
                issuanceOrdinal,
            )
            if (persisted == null) {
                insert(
                    value.copy(
                        syncStatus = SyncStatus.PendingPush,
                        lastSyncDirection = SyncDirection.Push,
                        drainedTimestamp = null,
                        lastSyncError = null,
                    ),
                    mutationVersion = 1,
                    issuanceOrdinal = issuanceOrdinal.toLong(),
                )
                // The row is read back so the caller gets the stored, hydrated form rather than
                // the input; checkNotNull below throws if that read finds nothing.
                persisted = byIssueIdentity(
                    value.ticketId,
                    value.servicePackageId,
                    value.customerId,
                    issuanceOrdinal,
                )
            }
        }
        return checkNotNull(persisted)
    }

    /**
     * Counts every stored issuance for the ticket, package and customer, whatever their ordinal.
     */
    fun issuedCount(
        ticketId: UUID,
        packageId: UUID,
        customerId: UUID,
    ): Int = q.countCustomerPackageBalancesByIssueKey(
        ticketId.toString(),
        packageId.toString(),
        customerId.toString(),
    ).executeAsOne().toInt()

    /**
     * Returns null when no row has this id.
     */
    fun byId(id: UUID): CustomerPackageBalance? = q.selectCustomerPackageBalanceById(id.toString()) { json, syncStatus, direction, drained, error ->
        hydrate(json, syncStatus, direction, drained, error)
    }.executeAsOneOrNull()

    /**
     * A balance qualifies when it is Active, has sessions left, and has no expiry or an expiry
     * strictly after now; an expiry equal to now excludes it.
     */
    fun eligible(customerId: UUID, now: OffsetDateTime): List<CustomerPackageBalance> = forCustomer(customerId).filter { balance ->
        balance.status == PackageStatus.Active && balance.remainingSessions > 0 && balance.expiryDate?.let { it.toInstant().isAfter(now.toInstant()) } != false
    }

    fun forCustomer(customerId: UUID): List<CustomerPackageBalance> = q.selectCustomerPackageBalancesForCustomer(customerId.toString()) { json, syncStatus, direction, drained, error ->
        hydrate(json, syncStatus, direction, drained, error)
    }.executeAsList()

    fun all(): List<CustomerPackageBalance> = q.selectAllCustomerPackageBalances { json, syncStatus, direction, drained, error ->
        hydrate(json, syncStatus, direction, drained, error)
    }.executeAsList()

    /**
     * Returns the durable outcome of a redemption operation, whether it is still pending, applied,
     * or terminally rejected, or null when the operation or its balance is unknown.
     */
    fun redemptionOperation(operationId: UUID): PackageRedemptionResult? {
        // A recorded wallet entry means the redemption was applied; the result then reflects the
        // balance as it stands now, or null if that balance is gone.
        q.selectPackageWalletEntryById(operationId.toString()).executeAsOneOrNull()?.let { row ->
            val entry = JsonCodec.decodePackageWalletEntry(row.json)
            return PackageRedemptionResult(byId(entry.customerPackageBalanceId) ?: return null, applied = true, replayed = true)
        }
        // Otherwise the operation record supplies the outcome: a nonzero applied flag counts as
        // applied, and its stored error is passed through.
        val operation = q.selectPackageRedemptionOperation(operationId.toString()).executeAsOneOrNull() ?: return null
        val balance = byId(UUID.fromString(operation.customerPackageBalanceId)) ?: return null
        return PackageRedemptionResult(
            balance = balance,
            applied = operation.applied != 0L,
            replayed = true,
            error = operation.error,
        )
    }

    /**
     * Same rows as pendingSnapshots, without their mutation versions.
     */
    fun pending(limit: Long): List<CustomerPackageBalance> = pendingSnapshots(limit).map { it.value }

    /**
     * Each pending balance is paired with its mutation version so later drained or failed marks
     * can be tied to the exact write that was read.
     */
    fun pendingSnapshots(limit: Long): List<PendingServiceMutation<CustomerPackageBalance>> =
        q.selectPendingCustomerPackageBalances(limit) { json, syncStatus, direction, drained, error, version ->
            PendingServiceMutation(hydrate(json, syncStatus, direction, drained, error), version)
        }.executeAsList()

    /**
     * Atomically decrements one entitlement and appends the exact wallet entry that keyed that
     * decrement. Replays of the entry become idempotent no-ops.
     */
    fun redeem(entry: PackageWalletEntry): PackageRedemptionResult {
        // Any other wallet entry kind fails here, before the transaction opens.
        require(entry.kind == PackageWalletEntryKind.Redeemed) { "Only a redemption is recorded here" }
        var result: PackageRedemptionResult? = null
        db.transaction {
            // A missing balance throws inside the transaction, so nothing is written.
            val balance = byId(entry.customerPackageBalanceId)
                ?: throw IllegalArgumentException("Package balance ${entry.customerPackageBalanceId} was not found")
            // A replayed entry id returns the current balance without a second decrement.
            if (q.selectPackageWalletEntryById(entry.packageWalletEntryId.toString()).executeAsOneOrNull() != null) {
                result = PackageRedemptionResult(balance, applied = true, replayed = true)
                return@transaction
            }
            val walletEntry = entry.copy(
                syncStatus = SyncStatus.PendingPush,
                lastSyncDirection = SyncDirection.Push,
                drainedTimestamp = null,
                lastSyncError = null,
            )
            q.insertPackageWalletEntryIfAbsent(
                walletEntry.packageWalletEntryId.toString(),
                walletEntry.customerPackageBalanceId.toString(),
                walletEntry.customerId.toString(),
                walletEntry.kind.name,
                walletEntry.occurredAt.toInstant().toEpochMilli(),
                0L,
                JsonCodec.encodePackageWalletEntry(walletEntry),
                0L,
            )
            // Example: total 5, used 4, Active becomes used 5 and Exhausted; a balance that is not
            // Active keeps its status even when the count reaches the total.
            val used = balance.usedSessions + 1
            val updated = balance.copy(
                usedSessions = used,
                status = if (balance.status == PackageStatus.Active && used >= balance.totalSessions) PackageStatus.Exhausted else balance.status,
            )
            // The new used count, status and JSON are written together, keyed by the balance id.
            q.updateOptimisticCustomerPackageBalance(
                used.toLong(),
                updated.status.name,
                JsonCodec.encodeCustomerPackageBalance(updated),
                updated.customerPackageBalanceId.toString(),
            )
            result = PackageRedemptionResult(updated, applied = true, replayed = false)
        }
        return checkNotNull(result)
    }

    fun requeueFailed() {
        q.requeueFailedCustomerPackageBalances()
    }

    /**
     * Looks up every pending snapshot and keeps those with a wanted id, so ids that are not
     * pending are skipped and duplicate ids count once.
     */
    fun markDrained(ids: List<UUID>, timestamp: OffsetDateTime) {
        val wanted = ids.toSet()
        markDrained(pendingSnapshots(Long.MAX_VALUE).filter { it.value.customerPackageBalanceId in wanted }, timestamp)
    }

    /**
     * Same selection as markDrained, but records the error against each matching pending snapshot.
     */
    fun markFailed(ids: List<UUID>, error: String) {
        val wanted = ids.toSet()
        markFailed(pendingSnapshots(Long.MAX_VALUE).filter { it.value.customerPackageBalanceId in wanted }, error)
    }

    /**
     * The JvmName keeps this overload apart from the id-based one, since both take a List and
     * would erase to the same JVM signature.
     */
    @JvmName("markDrained_2")
    fun markDrained(
        snapshots: List<PendingServiceMutation<CustomerPackageBalance>>,
        timestamp: OffsetDateTime,
    ): Int {
        var applied = 0
        db.transaction {
            snapshots.forEach { snapshot ->
                q.markCustomerPackageBalanceDrainedSnapshot(
                    timestamp.toString(),
                    snapshot.value.customerPackageBalanceId.toString(),
                    snapshot.version,
                )
                // A snapshot counts as applied only when its statement changed exactly one row, so
                // the return value can be lower than the list size.
                if (changes() == 1L) applied += 1
            }
        }
        return applied
    }

    /**
     * Mirrors the snapshot markDrained: each mark passes the snapshot's version and only
     * single-row changes are counted.
     */
    @JvmName("markFailed_2")
    fun markFailed(
        snapshots: List<PendingServiceMutation<CustomerPackageBalance>>,
        error: String,
    ): Int {
        var applied = 0
        db.transaction {
            snapshots.forEach { snapshot ->
                q.markCustomerPackageBalanceFailedSnapshot(
                    error,
                    snapshot.value.customerPackageBalanceId.toString(),
                    snapshot.version,
                )
                if (changes() == 1L) applied += 1
            }
        }
        return applied
    }

    /**
     * Returns the raw query result so the caller can read how many rows were deleted.
     */
    internal fun deletePulled(id: UUID): QueryResult<Long> = q.deletePulledCustomerPackageBalance(id.toString())

    fun count(): Long = q.countCustomerPackageBalances().executeAsOne()

    /**
     * Looks up the single balance for a ticket, package, customer and ordinal, or null.
     */
    private fun byIssueIdentity(
        ticketId: UUID,
        servicePackageId: UUID,
        customerId: UUID,
        issuanceOrdinal: Int = 0,
    ): CustomerPackageBalance? = q.selectCustomerPackageBalanceByIssueKey(
        ticketId.toString(),
        servicePackageId.toString(),
        customerId.toString(),
        issuanceOrdinal.toLong(),
    ) { json, syncStatus, direction, drained, error ->
        hydrate(json, syncStatus, direction, drained, error)
    }.executeAsOneOrNull()

    /**
     * Expiry is stored as epoch milliseconds or null, enums by name, and the full balance as JSON
     * alongside its sync columns.
     */
    private fun insert(value: CustomerPackageBalance, mutationVersion: Long, issuanceOrdinal: Long = 0) = q.insertCustomerPackageBalance(
        value.customerPackageBalanceId.toString(),
        value.customerId.toString(),
        value.servicePackageId.toString(),
        value.ticketId.toString(),
        value.usedSessions.toLong(),
        value.totalSessions.toLong(),
        value.expiryDate?.toInstant()?.toEpochMilli(),
        value.status.name,
        JsonCodec.encodeCustomerPackageBalance(value),
        value.syncStatus.name,
        value.lastSyncDirection.name,
        value.drainedTimestamp?.toString(),
        value.lastSyncError,
        mutationVersion,
        issuanceOrdinal,
    )

    /**
     * Passes only data columns and JSON keyed by id; no sync status, direction or error is
     * supplied here.
     */
    private fun updateLocal(value: CustomerPackageBalance) = q.updateLocalCustomerPackageBalance(
        value.customerId.toString(),
        value.servicePackageId.toString(),
        value.ticketId.toString(),
        value.usedSessions.toLong(),
        value.totalSessions.toLong(),
        value.expiryDate?.toInstant()?.toEpochMilli(),
        value.status.name,
        JsonCodec.encodeCustomerPackageBalance(value),
        value.customerPackageBalanceId.toString(),
    )

    /**
     * Takes the same arguments as updateLocal and differs only in the query it runs.
     */
    private fun updatePulled(value: CustomerPackageBalance) = q.updatePulledCustomerPackageBalance(
        value.customerId.toString(),
        value.servicePackageId.toString(),
        value.ticketId.toString(),
        value.usedSessions.toLong(),
        value.totalSessions.toLong(),
        value.expiryDate?.toInstant()?.toEpochMilli(),
        value.status.name,
        JsonCodec.encodeCustomerPackageBalance(value),
        value.customerPackageBalanceId.toString(),
    )

    /**
     * Callers read this straight after a write to learn how many rows that write changed.
     */
    private fun changes(): Long = q.selectServiceMutationChanges().executeAsOne()

    /**
     * Unknown sync status names fall back to Synced and unknown directions to None, and an
     * unparsable drained timestamp becomes null instead of failing the read.
     */
    internal fun hydrate(
        json: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?,
    ): CustomerPackageBalance = JsonCodec.decodeCustomerPackageBalance(json).copy(
        syncStatus = runCatching { SyncStatus.valueOf(syncStatus) }.getOrDefault(SyncStatus.Synced),
        lastSyncDirection = runCatching { SyncDirection.valueOf(lastSyncDirection) }.getOrDefault(SyncDirection.None),
        drainedTimestamp = drainedTimestamp?.let { stored -> runCatching { OffsetDateTime.parse(stored) }.getOrNull() },
        lastSyncError = lastSyncError,
    )
}
