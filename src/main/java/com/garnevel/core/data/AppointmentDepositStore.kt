package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.AppointmentDeposit
import com.garnevel.core.model.AppointmentDepositKind
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.math.BigDecimal
import java.util.UUID

/**
 * On-device movement log for service appointment deposits.
 *
 * New local movements are written `PendingPush`; movements pulled from the server are stored as
 * `Synced`.
 *
 * Held balance is derived from the movements, never stored: `held = clamp(Σ signedAmount, 0)`.
 */
class AppointmentDepositStore(private val db: GarneVelDatabase) {
    private val q = db.serviceMirrorQueries

    /**
     * Record a locally made deposit movement as `PendingPush`. A movement whose id is already
     * stored is left as it is, so retries never double-count.
     */
    fun record(deposit: AppointmentDeposit) {
        // Zero or negative amounts throw IllegalArgumentException before anything is written.
        require(deposit.amount.signum() > 0) { "A deposit movement must be for a positive amount" }
        // Sync fields are overwritten whatever the caller passed, so every local movement enters
        // the pending push set.
        val prepared = deposit.copy(syncStatus = SyncStatus.PendingPush, lastSyncDirection = SyncDirection.Push)
        // Insert only if absent: a stored row with this id is left unchanged, even if its payload
        // differs.
        q.insertAppointmentDepositIfAbsent(
            appointmentDepositId = prepared.appointmentDepositId.toString(),
            serviceAppointmentId = prepared.serviceAppointmentId.toString(),
            kind = prepared.kind.name,
            occurredAt = prepared.occurredAt.toInstant().toEpochMilli(),
            payload = JsonCodec.encodeAppointmentDeposit(prepared),
            audited = 0L,
        )
    }

    /** Record a deposit movement received from the server pull (already `Synced`). */
    fun upsertPulled(deposit: AppointmentDeposit) {
        // Pulled movements are forced to Synced/Pull whatever their incoming status.
        val prepared = deposit.copy(syncStatus = SyncStatus.Synced, lastSyncDirection = SyncDirection.Pull)
        // Replaces any stored row with the same id, including one recorded locally.
        q.replaceAppointmentDeposit(
            appointmentDepositId = prepared.appointmentDepositId.toString(),
            serviceAppointmentId = prepared.serviceAppointmentId.toString(),
            kind = prepared.kind.name,
            occurredAt = prepared.occurredAt.toInstant().toEpochMilli(),
            payload = JsonCodec.encodeAppointmentDeposit(prepared),
            audited = 1L,
        )
    }

    /**
     * Null when no movement with this id is stored.
     */
    fun byId(id: UUID): AppointmentDeposit? =
        q.selectAppointmentDepositById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeAppointmentDeposit)

    /** Every movement against an appointment. */
    fun forAppointment(appointmentId: UUID): List<AppointmentDeposit> =
        q.selectAppointmentDepositsForAppointment(appointmentId.toString()).executeAsList()
            .map(JsonCodec::decodeAppointmentDeposit)

    /** The net deposit currently held against an appointment. Zero when nothing is held. */
    fun held(appointmentId: UUID): BigDecimal = held(forAppointment(appointmentId))

    /** Net held deposit for every appointment that has any movement, keyed by appointment. */
    fun heldByAppointment(): Map<UUID, BigDecimal> {
        // Loads every movement once and groups them in memory, rather than running one query per
        // appointment.
        val all = q.selectAllAppointmentDeposits().executeAsList().map(JsonCodec::decodeAppointmentDeposit)
        // Appointments with no movements are absent from the map rather than mapped to zero.
        return all.groupBy { it.serviceAppointmentId }.mapValues { (_, rows) -> held(rows) }
    }

    /** Ids of appointments that have at least one `Collected` movement. */
    fun collectedAppointments(): Set<UUID> =
        q.selectAllAppointmentDeposits().executeAsList()
            .map(JsonCodec::decodeAppointmentDeposit)
            .filter { it.kind == AppointmentDepositKind.Collected }
            .map { it.serviceAppointmentId }
            .toSet()

    /** Locally recorded movements not yet confirmed pushed. */
    fun pending(limit: Long): List<AppointmentDeposit> =
        q.selectPendingAppointmentDeposits(limit).executeAsList().map(JsonCodec::decodeAppointmentDeposit)

    /**
     * Mark a batch of pushed movements as drained. No-op for an empty list.
     *
     * The held balance is derived on demand from these rows, so there is nothing to recompute.
     */
    fun markDrained(ids: List<UUID>) {
        // An empty list returns early without running the update.
        if (ids.isEmpty()) return
        q.markAppointmentDepositsDrained(ids.map { it.toString() })
    }

    /** Remove a pulled movement. */
    internal fun deletePulled(id: UUID): QueryResult<Long> = q.deletePulledAppointmentDeposit(id.toString())

    /**
     * held sums signedAmount and floors the total at zero. For example, signed amounts +50 and -80
     * sum to -30, which gives 0. An empty list also gives 0.
     */
    companion object {
        /** The net held amount across a set of already-loaded movements. */
        fun held(rows: List<AppointmentDeposit>): BigDecimal =
            rows.fold(BigDecimal.ZERO) { acc, deposit -> acc + deposit.signedAmount }.max(BigDecimal.ZERO)

        /** Whether any of [rows] is a `Collected` movement. */
        fun collected(rows: List<AppointmentDeposit>): Boolean =
            rows.any { it.kind == AppointmentDepositKind.Collected }
    }
}
