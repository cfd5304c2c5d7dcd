package com.garnevel.core.posui.settings

/**
 * What "Sync now" accomplished, held together because neither half may blank the other. A null
 * imported count and a null pending count both read as UNKNOWN, which is not zero: zero tells the
 * cashier the queue is empty, UNKNOWN tells them the question did not get asked.
 */
data class LiteSyncResult(
    /** null = the PULL failed. 0 is a server that answered and had nothing new, which is not that. */
    val imported: Int?,
    /** null = the count failed. */
    val pendingAfter: Long?,
)
