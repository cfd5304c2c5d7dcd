/*
 * Wraps ServiceAppointmentStore with suspending queries and saves, each run on ioDispatcher. Local
 * days come from zoneProvider, which is read again on every call and by default returns the
 * constructor's zone. conflictFor does no I/O and turns a failed push into a ServiceSyncFailure.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.ServiceAppointmentStore
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.SyncStatus
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class FullServiceAppointmentAdapter(
    private val appointments: ServiceAppointmentStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val zone: ZoneId,
    private val zoneProvider: () -> ZoneId = { zone },
) : FullServiceAppointmentActions {
    suspend fun today(
        date: LocalDate,
        providerId: UUID? = null,
    ): List<ServiceAppointment> =
        withContext(ioDispatcher) { appointments.today(date, zoneProvider(), providerId) }

    suspend fun sameDayAs(draft: ServiceAppointment): List<ServiceAppointment> {
        // The draft's own offset is dropped: its instant is reread in the current zone, so a late
        // start at another offset can land on a different local date.
        val localDate = draft.startTime
            .atZoneSameInstant(zoneProvider())
            .toLocalDate()
        // The draft's employeeId is passed as the providerId filter.
        return today(localDate, draft.employeeId)
    }

    override suspend fun save(appointment: ServiceAppointment) {
        withContext(ioDispatcher) { appointments.upsert(appointment, false) }
    }

    suspend fun byId(id: UUID): ServiceAppointment? =
        withContext(ioDispatcher) { appointments.byId(id) }

    suspend fun around(date: LocalDate): List<ServiceAppointment> =
        withContext(ioDispatcher) {
            val zone = zoneProvider()
            // The window runs from the start of the day before date to the start of the day after,
            // which is two local days; atStartOfDay(zone) follows daylight-saving shifts.
            appointments.between(
                start = date.minusDays(1).atStartOfDay(zone).toOffsetDateTime(),
                end = date.plusDays(1).atStartOfDay(zone).toOffsetDateTime(),
            )
        }

    suspend fun notAccepted(): List<ServiceAppointment> =
        withContext(ioDispatcher) { appointments.failed() }

    fun conflictFor(
        appointment: ServiceAppointment,
        retry: () -> Unit,
        reconcile: () -> Unit,
    ): ServiceSyncFailure? =
        appointment.takeIf { it.syncStatus == SyncStatus.PushFailed }
            ?.let {
                // This is reached only for PushFailed, and a null lastSyncError falls back to a
                // fixed message key.
                ServiceSyncFailure(
                    message = it.lastSyncError ?: "service_appointment_sync_conflict",
                    retry = retry,
                    reconcile = reconcile,
                )
            }
}
