package com.garnevel.core.model

/** What stands in the way of a device reset; [isClear] when nothing does. */
data class DeviceResetBlockers(
    val pendingRecords: Long = 0,
    val saleInProgress: Boolean = false,
    val savedTickets: Long = 0,
    val openTill: Boolean = false,
) {
    /**
     * Clear only when every blocker is still at its zero or false default.
     */
    val isClear: Boolean
        get() = pendingRecords == 0L && !saleInProgress && savedTickets == 0L && !openTill
}
