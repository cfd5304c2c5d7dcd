package com.garnevel.core.posui.settings

import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.posui.R

/**
 * Why Reset cannot happen, as resources to be rendered. Empty means nothing blocks; unknown
 * blockers give a single "pending unknown" line.
 *
 * The blocker lines report counts, never amounts.
 */
fun resetDialogMessages(blockers: DeviceResetBlockers?): List<ResetDialogMessage> {
    // Null blockers means they could not be read, which gives one "unknown" line rather than an
    // empty list, because empty would allow Reset.
    val b = blockers ?: return listOf(ResetDialogMessage(R.string.lite_settings_pending_unknown))
    val blocked = mutableListOf<ResetDialogMessage>()
    if (b.pendingRecords > 0) {
        blocked += ResetDialogMessage(
            R.plurals.lite_settings_reset_pending,
            b.pendingRecords.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
    }
    if (b.saleInProgress) blocked += ResetDialogMessage(R.string.lite_settings_reset_sale)
    if (b.savedTickets > 0) {
        blocked += ResetDialogMessage(
            R.plurals.lite_settings_reset_saved,
            b.savedTickets.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
    }
    return blocked
}
