/*
 * Keeps service appointments in a local mirror through SQLDelight queries, storing each as encoded
 * JSON beside separate columns for employee, start time, status and sync state. Local edits are
 * stamped pending push and pulled copies are stamped synced. A sync step reads pending snapshots
 * together with their mutation version, then reports back through markDrained or markFailed, which
 * count only rows whose version still matched. Every read rebuilds the appointment from JSON and
 * then overlays the stored sync columns in hydrate.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

/**
 * Local-first service appointment store.
 */
public class ServiceAppointmentStore(private val db: GarneVelDatabase) {
    private val q: ServiceMirrorQueries = db.serviceMirrorQueries

    /**
     * When drained is true the value is treated as a pulled copy: it is stamped Synced/Pull,
     * updated in place, and inserted with version 0 if no row changed. Otherwise it is stamped
     * PendingPush/Push, updated as a local edit, and inserted with version 1 if no row changed.
     */
    public fun upsert(value: ServiceAppointment, drained: Boolean) {
        db.transaction {
            val stamped = if (drained) {
                value.copy(syncStatus = SyncStatus.Synced, lastSyncDirection = SyncDirection.Pull)
            } else {
                value.copy(syncStatus = SyncStatus.PendingPush, lastSyncDirection = SyncDirection.Push)
            }
            if (drained) {
                updatePulled(stamped)
                // changes() is read straight after the update and inside the same transaction, so
                // the count belongs to that update and not to some other write.
                if (changes() == 0L) insert(stamped, 0L)
            } else {
                updateLocal(stamped)
                if (changes() == 0L) {
                    insert(stamped, 1L)
                    // If the insert also changed nothing, the local update runs again so the edit
                    // is still written.
                    if (changes() == 0L) updateLocal(stamped)
                }
            }
        }
    }

    public fun byId(id: UUID): ServiceAppointment? =
        q.selectServiceAppointmentById(id.toString(), ::hydrate).executeAsOneOrNull()

    /**
     * The window runs from midnight of date to midnight of the next day in zone. On a 23-hour
     * daylight-saving day it therefore spans 23 hours, not a fixed 24.
     */
    public fun today(date: LocalDate, zone: ZoneId, employeeId: UUID? = null): List<ServiceAppointment> {
        val startMs = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val endMs = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return if (employeeId == null) {
            q.selectTodayServiceAppointments(startMs, endMs, ::hydrate).executeAsList()
        } else {
            q.selectTodayServiceAppointmentsForEmployee(employeeId.toString(), startMs, endMs, ::hydrate).executeAsList()
        }
    }

    public fun pending(limit: Long): List<ServiceAppointment> = pendingSnapshots(limit).map { it.value }

    /**
     * Each snapshot pairs the hydrated appointment with the version read in the same query, which
     * the mark methods later compare against.
     */
    public fun pendingSnapshots(limit: Long): List<PendingServiceMutation<ServiceAppointment>> =
        q.selectPendingServiceAppointments(limit) { json, syncStatus, lastSyncDirection, drained, error, version ->
            PendingServiceMutation(hydrate(json, syncStatus, lastSyncDirection, drained, error), version)
        }.executeAsList()

    public fun markDrained(ids: List<UUID>, timestamp: OffsetDateTime) {
        val identifiers = ids.toSet()
        // Long.MAX_VALUE reads every pending row. Ids that are not pending are ignored, and
        // duplicate ids collapse through toSet.
        val selected = pendingSnapshots(Long.MAX_VALUE).filter { it.value.serviceAppointmentId in identifiers }
        markDrained(selected, timestamp)
    }

    public fun markFailed(ids: List<UUID>, error: String) {
        val identifiers = ids.toSet()
        // Selection works as in markDrained, so only ids that are currently pending are marked.
        val selected = pendingSnapshots(Long.MAX_VALUE).filter { it.value.serviceAppointmentId in identifiers }
        markFailed(selected, error)
    }

    /** Returns how many selected snapshots still matched their captured `mutation_version`. */
    public fun markDrained(
        snapshots: List<PendingServiceMutation<ServiceAppointment>>,
        timestamp: OffsetDateTime,
    ): Int {
        var matched = 0
        // All snapshots are marked in one transaction, so the whole batch commits together.
        db.transaction {
            for (selected in snapshots) {
                val v = selected.value
                q.markServiceAppointmentDrainedSnapshot(
                    drainedTimestamp = timestamp.toString(),
                    serviceAppointmentId = v.serviceAppointmentId.toString(),
                    expectedVersion = selected.version,
                )
                // Only a change count of exactly 1 counts as a match. A snapshot whose row changed
                // version after it was read adds nothing, so the returned number can be lower than
                // snapshots.size.
                if (changes() == 1L) matched++
            }
        }
        return matched
    }

    /** Returns how many selected snapshots still matched their captured `mutation_version`. */
    public fun markFailed(
        snapshots: List<PendingServiceMutation<ServiceAppointment>>,
        error: String,
    ): Int {
        var matched = 0
        db.transaction {
            for (selected in snapshots) {
                val v = selected.value
                q.markServiceAppointmentFailedSnapshot(
                    lastSyncError = error,
                    serviceAppointmentId = v.serviceAppointmentId.toString(),
                    expectedVersion = selected.version,
                )
                // Counted the same way as in markDrained: a stale version does not raise matched.
                if (changes() == 1L) matched++
            }
        }
        return matched
    }

    /**
     * Returns the raw QueryResult from the delete, so the caller decides how to read the outcome.
     */
    internal fun deletePulled(id: UUID): QueryResult<Long> = q.deletePulledServiceAppointment(id.toString())

    public fun count(): Long = q.countServiceAppointments().executeAsOne()

    /** Appointments within the given time range. */
    public fun between(start: OffsetDateTime, end: OffsetDateTime): List<ServiceAppointment> =
        q.selectServiceAppointmentsBetween(
            windowStartEpochMillis = start.toInstant().toEpochMilli(),
            windowEndEpochMillis = end.toInstant().toEpochMilli(),
            mapper = ::hydrate,
        ).executeAsList()

    public fun failed(): List<ServiceAppointment> = q.selectFailedServiceAppointments(::hydrate).executeAsList()

    public fun requeueFailed() {
        // Runs as a single statement without its own transaction.
        q.requeueFailedServiceAppointments()
    }

    /**
     * The arguments are positional and must keep the query's column order. mutationVersion is 0
     * for pulled inserts and 1 for local ones, as upsert passes it.
     */
    private fun insert(value: ServiceAppointment, mutationVersion: Long) =
        q.insertServiceAppointment(
            value.serviceAppointmentId.toString(),
            value.employeeId.toString(),
            value.startTime.toInstant().toEpochMilli(),
            value.status.name,
            JsonCodec.encodeServiceAppointment(value),
            value.syncStatus.name,
            value.lastSyncDirection.name,
            value.drainedTimestamp?.toString(),
            value.lastSyncError,
            mutationVersion,
        )

    private fun updateLocal(value: ServiceAppointment) =
        q.updateLocalServiceAppointment(
            value.employeeId.toString(),
            value.startTime.toInstant().toEpochMilli(),
            value.status.name,
            JsonCodec.encodeServiceAppointment(value),
            value.serviceAppointmentId.toString(),
        )

    private fun updatePulled(value: ServiceAppointment) =
        q.updatePulledServiceAppointment(
            value.employeeId.toString(),
            value.startTime.toInstant().toEpochMilli(),
            value.status.name,
            JsonCodec.encodeServiceAppointment(value),
            value.serviceAppointmentId.toString(),
        )

    /**
     * This is the affected-row count that upsert and the mark methods branch on, so it must follow
     * the write it checks with no write in between.
     */
    private fun changes(): Long = q.selectServiceMutationChanges().executeAsOne()

    /**
     * The sync columns override whatever the JSON holds. An unknown status falls back to Synced,
     * an unknown direction to None, and an unparsable timestamp to null. A JSON decode failure is
     * not caught and propagates.
     */
    private fun hydrate(
        json: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?,
    ): ServiceAppointment {
        val value = JsonCodec.decodeServiceAppointment(json)
        val status = runCatching { SyncStatus.valueOf(syncStatus) }.getOrDefault(SyncStatus.Synced)
        val direction = runCatching { SyncDirection.valueOf(lastSyncDirection) }.getOrDefault(SyncDirection.None)
        val drainedAt = drainedTimestamp?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        return value.copy(
            syncStatus = status,
            lastSyncDirection = direction,
            drainedTimestamp = drainedAt,
            lastSyncError = lastSyncError,
        )
    }
}
