package com.garnevel.core.data.db

/**
 * One deposit row; Drained and OccurredEpochMillis are stored as integer columns.
 */
public data class AppointmentDepositMirror (
    public val AppointmentDepositId: String,
    public val ServiceAppointmentId: String,
    public val Kind: String,
    public val OccurredEpochMillis: Long,
    public val Json: String,
    public val Drained: Long,
)
