package com.garnevel.core.data.db

// Per-ticket post-charge progress: one completion flag per step
// (IssueBalances, Appointment, Commissions, Redemptions), plus the failed
// step, last error and rebook details.
data class SelectServicePostChargeProgress(
    val issueBalancesComplete: Long,
    val appointmentComplete: Long,
    val commissionsComplete: Long,
    val redemptionsComplete: Long,
    val failedStep: String?,
    val lastError: String?,
    val rebookId: String?,
    val rebookContext: String?
)
