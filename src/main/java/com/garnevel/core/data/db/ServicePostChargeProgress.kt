package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-ticket progress of the post-charge steps. One row per ticket.
 *
 * Step flags are independent so each step's completion is tracked separately.
 * RebookId + RebookContext hold the rebook details for the ticket.
 */
@Entity(tableName = "service_post_charge_progress")
data class ServicePostChargeProgress(
    @PrimaryKey val TicketId: String,
    val IssueBalancesComplete: Long,     // stored as a 0/1 flag
    val AppointmentComplete: Long,
    val CommissionsComplete: Long,
    val RedemptionsComplete: Long,
    val FailedStep: String?,
    val LastError: String?,
    val RebookId: String?,
    val RebookContext: String?,
)
