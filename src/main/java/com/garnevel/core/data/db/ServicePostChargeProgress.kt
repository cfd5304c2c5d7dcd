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
    @PrimaryKey val ticketId: String,
    val issueBalancesComplete: Long,     // stored as a 0/1 flag
    val appointmentComplete: Long,
    val commissionsComplete: Long,
    val redemptionsComplete: Long,
    val failedStep: String?,
    val lastError: String?,
    val rebookId: String?,
    val rebookContext: String?,
)
