/*
 * Holds the immutable state of one report; it starts at the Scan step with no code, balance, kind
 * or result and empty count text.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.net.ShelfBalance

data class ReportFlow(
    val step: ReportStep = ReportStep.Scan,
    val code: String? = null,
    val balance: ShelfBalance? = null,
    val verified: Boolean = false,
    val feedback: ScanFeedback? = null,
    val kind: ReportKind? = null,
    val countText: String = "",
    val confirmZero: Boolean = false,
    val result: ReportResult? = null,
    val sending: Boolean = false,
)
