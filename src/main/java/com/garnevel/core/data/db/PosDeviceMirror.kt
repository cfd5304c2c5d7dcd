package com.garnevel.core.data.db

/**
 * One row of PosDeviceMirror; flag columns are stored as Long, and nullable properties match
 * nullable columns.
 */
data class PosDeviceMirror(
    val PosDeviceId: String,
    val StoreId: String?,
    val Name: String?,
    val No: String?,
    val IdleLockMinutes: Long,
    val ChangeOverlaySeconds: Long?,
    val EnableQuickAddProduct: Long,
    val AllowCheckoutWithoutReceipt: Long,
    val AllowPastDayReceiptLookup: Long,
    val DelayedCheckoutBuzzerEnabled: Long,
    val DelayedCheckoutBuzzerCutoffSeconds: Long,
    val DelayedCheckoutBuzzerLeadSeconds: Long,
    val DefaultStartFloat: String?,
    val RetentionDays: Long?,
)
