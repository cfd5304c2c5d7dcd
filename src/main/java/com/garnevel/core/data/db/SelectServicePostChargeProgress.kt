package com.garnevel.core.data.db

// Per-ticket post-charge progress: one completion flag per step
// (IssueBalances, Appointment, Commissions, Redemptions), plus the failed
// step, last error and rebook details.
data class SelectServicePostChargeProgress(
    val IssueBalancesComplete: Long,
    val AppointmentComplete: Long,
    val CommissionsComplete: Long,
    val RedemptionsComplete: Long,
    val FailedStep: String?,
    val LastError: String?,
    val RebookId: String?,
    val RebookContext: String?
)
