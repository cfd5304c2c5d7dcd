/*
 * Lists the four warning kinds a policy evaluation can report.
 */
package com.garnevel.feature.service

enum class PolicyWarning {
    PastStartTime,
    BeyondNoShowGrace,
    PastCancellationDeadline,
    DepositRequired,
}
