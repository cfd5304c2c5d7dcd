package com.garnevel.quickreceive.ui

/** What pressing back should do, given where the receive stands. */
sealed interface QuickReceiveBack {
    /** Start is home, so back exits. */
    data object Exit : QuickReceiveBack

    /** Close whatever sheet is open — it's the topmost thing on the screen. */
    data object CloseSheet : QuickReceiveBack

    /** Ask before binning captured work. */
    data object ConfirmDiscard : QuickReceiveBack

    /** Leave the flow once the receive has been posted. */
    data object Finish : QuickReceiveBack
    /**
     * Close the open settlement detail and stay on the settlements list.
     */
    data object CloseSettlementDetail : QuickReceiveBack

    /** The price editor is open over the new item form; close that alone, not the item. */
    data object CloseNewVendorItemPrice : QuickReceiveBack

    /**
     * Move straight to the given screen, with no confirmation.
     */
    data class To(val destination: QuickReceiveDestination) : QuickReceiveBack

    /** Cancel the new vendor item being entered. */
    data object CancelNewVendorItem : QuickReceiveBack

    companion object {
        /**
         * Checks run in order: an open sheet wins over every screen, even Posted, so back never
         * leaves a screen while a sheet covers it.
         */
        fun resolve(state: QuickReceiveUiState): QuickReceiveBack {
            // A sheet is topmost, so back closes it first.
            if (state.sheet != QuickReceiveSheet.None) return CloseSheet
            // Exhaustive over the enum with no else branch, so a new destination won't compile
            // until it is given a back rule.
            return when (state.destination) {
                QuickReceiveDestination.Start      -> Exit
                // Deliveries and Parcels always go straight home, with no check.
                QuickReceiveDestination.Deliveries -> To(QuickReceiveDestination.Start)
                QuickReceiveDestination.Parcels    -> To(QuickReceiveDestination.Start)
                // An open settlement detail closes before leaving the list.
                QuickReceiveDestination.Settlements -> if (state.openSettlementDetail != null)
                    CloseSettlementDetail else To(QuickReceiveDestination.Start)
                // For a consignment delivery, back returns to the deliveries list.
                QuickReceiveDestination.VendorPicker -> if (state.consignmentDelivery)
                    To(QuickReceiveDestination.Deliveries)
                else To(QuickReceiveDestination.Start)

                QuickReceiveDestination.NewVendorItem ->
                    // Back shuts the price editor first, before cancelling the item.
                    if (state.newVendorItem?.editingPrice == true) CloseNewVendorItemPrice
                    else CancelNewVendorItem
                // Back goes home — unless there's captured work that'd be binned doing so.
                QuickReceiveDestination.Scan -> if (state.hasUnsavedReceive) ConfirmDiscard else To(QuickReceiveDestination.Start)
                // With captured work, return to scanning; otherwise go home.
                QuickReceiveDestination.Documents -> if (state.hasUnsavedReceive) To(QuickReceiveDestination.Scan) else To(QuickReceiveDestination.Start)
                // Review always steps back to Scan with no discard prompt, whatever has been
                // captured.
                QuickReceiveDestination.Review -> To(QuickReceiveDestination.Scan)
                // The counted lines are the captured work here — confirm before binning them.
                QuickReceiveDestination.Collect -> if (state.countedLines.isNotEmpty()) ConfirmDiscard else To(QuickReceiveDestination.Start)
                // Done is done — there's nothing to walk back through.
                QuickReceiveDestination.Posted -> Finish
            }
        }
    }
}

/** Whether any lines, documents or pending document pages have been captured. */
val QuickReceiveUiState.hasUnsavedReceive: Boolean
    get() = lines.isNotEmpty() || documents.isNotEmpty() || pendingDocumentPages.isNotEmpty()
