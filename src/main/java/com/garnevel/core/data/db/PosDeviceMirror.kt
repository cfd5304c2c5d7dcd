/*
 * Holds one PosDeviceMirror row as built by PosDeviceMirrorQueries.selectById, with fields in the
 * same order as that query's columns.
 */
package com.garnevel.core.data.db

/**
 * Nullable fields match columns read without !!, and a NULL in any other column throws while
 * mapping.
 */
data class PosDeviceMirror(
    val posDeviceId: String,
    val storeId: String?,
    val name: String?,
    val no: String?,
    val idleLockMinutes: Long,
    val changeOverlaySeconds: Long?,
    val enableQuickAddProduct: Long,
    val allowCheckoutWithoutReceipt: Long,
    val allowPastDayReceiptLookup: Long,
    val delayedCheckoutBuzzerEnabled: Long,
    val delayedCheckoutBuzzerCutoffSeconds: Long,
    val delayedCheckoutBuzzerLeadSeconds: Long,
    val defaultStartFloat: String?,
    val retentionDays: Long?,
)
