package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Local mirror of ServiceAppointment rows. The full appointment payload lives
 * in [Json]; EmployeeId + StartEpochMillis are kept as columns so they can be
 * indexed and queried locally.
 */
@Entity(
    tableName = "service_appointment_mirror",
    foreignKeys = [
        ForeignKey(
            entity = EmployeeMirror::class,
            parentColumns = ["EmployeeId"],
            childColumns = ["EmployeeId"],
            onDelete = ForeignKey.NO_ACTION,
        ),
    ],
    indices = [
        Index(value = ["EmployeeId", "StartEpochMillis"]),
        Index(value = ["Status"]),
        Index(value = ["SyncStatus"]),
    ],
)
/**
 * EmployeeId leads the composite index, so queries by employee, optionally narrowed or ordered by
 * start time, can use it. A query on StartEpochMillis alone cannot. With NO_ACTION, an employee
 * still referenced here cannot be deleted while foreign keys are enforced.
 */
data class ServiceAppointmentMirror(
    @PrimaryKey val serviceAppointmentId: String,
    val employeeId: String,
    val startEpochMillis: Long,
    val status: String,
    val json: String,
    // Sync fields:
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
    val mutationVersion: Long,
)
