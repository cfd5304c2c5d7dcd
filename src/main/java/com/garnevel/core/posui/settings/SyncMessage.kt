package com.garnevel.core.posui.settings

/** What to tell the cashier after a shop sync. */
internal sealed interface SyncMessage {
    /**
     * Carries the imported count so the message can show it.
     */
    data class Done(val imported: Int) : SyncMessage
    data object NotAllSent : SyncMessage
    data object Failed : SyncMessage
}
