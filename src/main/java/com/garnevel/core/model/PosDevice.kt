package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Physical till / POS terminal: a registered device together with its per-device settings.
 *
 * Store scope defaults to `storeId == EMPTY_UUID` until the device is bound to a store.
 */
data class PosDevice(
    val posDeviceId: UUID = EMPTY_UUID,
    /** EMPTY_UUID while the device is not bound to a store. */
    val storeId: UUID = EMPTY_UUID,
    val name: String = "",
    /** Device number. */
    val no: String = "",
    /** Hardware serial number; null when unknown. */
    val serialNo: String? = null,

    val idleLockMinutes: Int = 5,
    /**
     * Change overlay countdown in seconds; null when not set.
     */
    val changeOverlaySeconds: Int? = null,
    val enableQuickAddProduct: Boolean = true,
    val allowCheckoutWithoutReceipt: Boolean = false,
    val allowPastDayReceiptLookup: Boolean = false,
    val enableTillStockControl: Boolean = false,
    val defaultStartFloat: BigDecimal? = null,

    /**
     * Retention period in days; null when not set.
     */
    val retentionDays: Int? = null,

    /**
     * Per-till delayed-checkout buzzer settings: the toggle, the cut-off and the pre-buzz lead, both in seconds.
     */
    val delayedCheckoutBuzzerEnabled: Boolean = false,
    val delayedCheckoutBuzzerCutoffSeconds: Int = 30,
    val delayedCheckoutBuzzerLeadSeconds: Int = 5,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
