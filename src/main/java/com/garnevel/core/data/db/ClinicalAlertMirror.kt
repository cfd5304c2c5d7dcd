package com.garnevel.core.data.db

/** Clinical alert row for a ticket ([ClinicalAlertMirror]); Drained is a 0/1 flag. */
data class ClinicalAlertMirror(
    val clinicalAlertId: String,
    val ticketId: String,
    val json: String,
    val drained: Long,
)
