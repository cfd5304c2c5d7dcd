/*
 * Holds one immutable snapshot of the audit screen, with defaults for an empty pad. The counts and
 * variance totals below are recomputed from items on every read rather than stored, so they cannot
 * drift from the rows.
 */
package com.garnevel.stockaudit.ui

import com.garnevel.core.stockops.AuditPurpose
import com.garnevel.core.stockops.VarianceReason
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Screen state for the live stock-audit pad: item rows, the item being counted,
 * overlay sheets, posting state, the entry PIN and auto-lock.
 */
data class StockAuditUiState(
    val storeName: String = "",
    val location: String = "",
    val auditor: String = "",
    val auditorEmployeeId: UUID? = null,
    val purpose: AuditPurpose = AuditPurpose.Periodic,
    val availableCategories: List<String> = emptyList(),
    val selectedCategories: Set<String> = setOf("All categories"),
    val note: String = "",
    val startedAt: OffsetDateTime = OffsetDateTime.now(),

    /** Item rows. */
    val items: List<AuditItemUi> = emptyList(),
    val destination: AuditDestination = AuditDestination.Pin,
    val sheet: AuditSheet = AuditSheet.None,

    /** Key of the item currently being counted. */
    val countKey: String? = null,
    val countText: String = "",
    val countReason: VarianceReason? = null,

    /** Reference of the last posting. */
    val postedReference: String = "",
    val truncated: Boolean = false,

    val status: AuditStatus = AuditStatus.None,
    val busy: Boolean = false,
    val scannerConnected: Boolean = false,
    val confirmDiscard: Boolean = false,

    // ── Entry PIN ──
    val pin: String = "",
    val pinChecking: Boolean = false,
    val pinError: Boolean = false,
    val pinMessageId: Int? = null,
    val pinTriesLeft: Int? = null,

    val padOpen: Boolean = false,
    val padRestore: String = "",

    val confirmExit: Boolean = false,

    // ── Auto-lock ──
    val lockedFrom: AuditDestination? = null,
    val idlePrompt: Boolean = false,
    val idleSecondsLeft: Int = 0,
) {
    /**
     * Locking is recorded as the destination the pad was on, so a non-null lockedFrom both marks
     * the lock and tells where to return.
     */
    val isLocked get() = lockedFrom != null
    /**
     * Returns the first row whose key equals countKey, or null when no row matches.
     */
    val countItem get() = items.firstOrNull { it.key == countKey }
    val totalItems get() = items.size
    val countedCount get() = items.count { it.isCounted }
    /**
     * Each variance getter re-filters items, so reading netVarianceValue walks the list twice.
     */
    val varianceItems get() = items.filter { it.isVariance }
    val variancesFlagged get() = varianceItems.size
    /**
     * Sums varianceValue over the flagged rows starting from zero, so no variances gives 0, and
     * rows of -3.50 and 1.25 give -2.25.
     */
    val netVarianceValue get() = varianceItems.fold(BigDecimal.ZERO) { acc, i -> acc + i.varianceValue }
}
