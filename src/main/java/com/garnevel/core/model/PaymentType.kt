/*
 * Models a checkout tender with its display, accounting, terminal and gateway settings plus the
 * sync fields SyncEntity requires; isFinancing and isGatewayQr derive flags from these values.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every property has a default, so PaymentType() yields a cash tender marked Synced.
 */
data class PaymentType(
    val paymentTypeId: UUID = EMPTY_UUID,
    val code: String = "",
    val name: String = "",
    val isDiscontinued: Boolean = false,
    val color: String? = null,
    val imageStoreId: String? = null,
    val iconStoreId: String? = null,
    val iconClass: String? = null,
    val accountCode: String = "",
    val paymentChannel: PaymentChannel = PaymentChannel.Cash,
    val requiresTerminal: Boolean = false,
    val isAutoConfirm: Boolean = false,
    val gatewayConfig: PaymentGatewayConfig = PaymentGatewayConfig(),
    val gatewayProvider: String = "",
    val financingKind: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity {
    /**
     * A non-blank [financingKind] marks a financing tender. Blank (the
     * default) means an ordinary tender.
     */
    fun isFinancing(): Boolean = !financingKind.isNullOrBlank()

    /**
     * True only when all four checks pass: QR channel, dynamic-QR config, and a provider that is
     * neither blank nor "Manual" in any letter case. For example, a dynamic-QR tender with
     * provider "manual" gives false.
     */
    val isGatewayQr: Boolean
        get() {
            if (paymentChannel != PaymentChannel.QR) return false
            if (!gatewayConfig.isDynamicQr) return false
            if (gatewayProvider.isBlank()) return false
            if (gatewayProvider.equals("Manual", ignoreCase = true)) return false
            return true
        }
}
