package com.garnevel.core.data.db

/** Clinical alert row for a ticket ([ClinicalAlertMirror]); Drained is a 0/1 flag. */
data class ClinicalAlertMirror(
    val ClinicalAlertId: String,
    val TicketId: String,
    val Json: String,
    val Drained: Long,
)
