/*
 * Summarizes a till closure's cash drawer events as counts. The from method keeps only the highest
 * revision of each event id, then counts those rows by trigger, outcome, opening and closure
 * confirmation.
 */
package com.garnevel.core.model

/** Audit aggregate over distinct drawer attempts (latest revision per event), never raw rows. */
data class TillClosureDrawerSummary(
    val manualRequests: Int = 0,
    val transactionRequests: Int = 0,
    val observedOpenings: Int = 0,
    val unverifiedCommands: Int = 0,
    val failedRequests: Int = 0,
    val uncertainRequests: Int = 0,
    val sensorClosures: Int = 0,
    val cashierClosures: Int = 0,
    /** Manual and unexplained reasons only. */
    val manualReasons: Map<String, Int> = emptyMap(),
) {
    companion object {
        fun from(events: List<CashDrawerEvent>): TillClosureDrawerSummary {
            // Empty input yields all zeros and an empty reason map.
            val latest = events.groupBy { it.cashDrawerEventId }.values.map { it.maxBy { row -> row.revision } }
            // Manual and Unexplained triggers count as manual; every other trigger is a
            // transaction request, so the two counts sum to the distinct events.
            val manual = latest.filter { it.trigger in setOf("Manual", "Unexplained") }
            // Command outcome wins over outcome: commandOutcome Failed with outcome Indeterminate
            // counts as failed only. Reasons lacking a code tally as Other.
            return TillClosureDrawerSummary(
                manualRequests = manual.size,
                transactionRequests = latest.count { it.trigger !in setOf("Manual", "Unexplained") },
                observedOpenings = latest.count { it.openedAt != null },
                unverifiedCommands = latest.count { it.commandAcceptedAt != null && it.openedAt == null },
                failedRequests = latest.count { (it.commandOutcome ?: it.outcome) == "Failed" },
                uncertainRequests = latest.count { (it.commandOutcome ?: it.outcome) in setOf("Indeterminate", "Requested") },
                sensorClosures = latest.count { it.closureConfirmation == "Sensor" },
                cashierClosures = latest.count { it.closureConfirmation == "Cashier" || it.closureConfirmation == "CashierNotOpened" },
                manualReasons = manual.groupingBy { it.reasonCode ?: "Other" }.eachCount().toSortedMap(),
            )
        }
    }
}
