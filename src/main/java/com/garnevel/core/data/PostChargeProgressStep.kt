/*
 * Names the post-charge steps whose completion is tracked per ticket.
 */
package com.garnevel.core.data

enum class PostChargeProgressStep {
    IssueBalances,
    Appointment,
    Commissions,
    Redemptions,
}
