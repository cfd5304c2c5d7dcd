package com.garnevel.stockaudit.ui

/**
 * What Back should do from the state we're in.
 *
 * This is the screen's whole back-button policy as ONE pure function of the UI
 * state, written down once. It's a `sealed` rather than booleans because a
 * boolean can't say *where* to go ("from Review, Back means the worklist").
 */
sealed interface StockAuditBack {
    /** Leave the audit screen entirely. */
    data object Exit : StockAuditBack

    /** From the start screen: ask before leaving. */
    data object ConfirmExit : StockAuditBack

    /** Close the open sheet. */
    data object CloseSheet : StockAuditBack

    /** Shut the pad open over the screen. */
    data object ClosePad : StockAuditBack

    /** Refuse — the screen is locked; nothing here may be torn down. */
    data object Blocked : StockAuditBack

    /** Walk back a step through the count. */
    data class To(val destination: AuditDestination) : StockAuditBack

    /** The count has entries — confirm before throwing them away. */
    data object ConfirmDiscard : StockAuditBack

    /** Already posted: finish the audit. */
    data object Finish : StockAuditBack

    companion object {
        fun resolve(state: StockAuditUiState): StockAuditBack = when {
            // Checked first, so a locked screen refuses Back even while a pad or sheet is open.
            state.isLocked -> Blocked
            // Overlays close one per press, the pad before the sheet, and only then does Back move
            // through destinations.
            state.padOpen -> ClosePad
            state.sheet != AuditSheet.None -> CloseSheet
            state.destination == AuditDestination.Pin -> Exit
            state.destination == AuditDestination.Start -> ConfirmExit
            // Review returns to the worklist without asking, even with entries; the discard
            // confirmation comes only from the worklist branch below.
            state.destination == AuditDestination.Review ->
                To(AuditDestination.Worklist)
            state.destination == AuditDestination.Posted -> Finish

            // Worklist: a count with entries needs confirmation first.
            state.countedCount > 0 -> ConfirmDiscard

            // An empty count has nothing to lose — skip the confirmation.
            else -> To(AuditDestination.Start)
        }
    }
}
