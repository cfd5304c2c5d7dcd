/*
 * A deposit event for a service appointment, with its kind, time, JSON and drained flag.
 */
package com.garnevel.core.data.db

public data class AppointmentDepositMirror (
    public val appointmentDepositId: String,
    public val serviceAppointmentId: String,
    public val kind: String,
    public val occurredEpochMillis: Long,
    public val json: String,
    public val drained: Long,
)
