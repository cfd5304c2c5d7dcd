/*
 * Models the three outcomes of a report submission as a sealed type, so a when over it can cover
 * every case.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.StaffMessage
import java.math.BigDecimal

sealed interface ReportResult {
    data class Accepted(
        val kind: ReportKind,
        val counted: BigDecimal?,
        val receiptNo: String?,
        val review: Boolean,
    ) : ReportResult

    data class Queued(val kind: ReportKind) : ReportResult

    /**
     * A refusal carries only a staff message, not the report kind.
     */
    data class Refused(val message: StaffMessage) : ReportResult
}
