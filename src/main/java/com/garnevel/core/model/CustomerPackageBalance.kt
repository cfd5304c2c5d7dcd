/*
 * Holds one customer's purchased service package as immutable data: its session counts, prices
 * paid, refunds, customer and receipt details, and the four sync fields it overrides from
 * SyncEntity. Every property except purchaseDate has a default, so a caller must supply only the
 * purchase time. Changes are made through copy().
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Customer Package Balance Model
 * Tracks individual customer's package session balances
 */
data class CustomerPackageBalance(
    val customerPackageBalanceId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val servicePackageId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val totalSessions: Int = 0,
    val usedSessions: Int = 0,
    val purchaseDate: OffsetDateTime,
    val expiryDate: OffsetDateTime? = null,
    val status: PackageStatus = PackageStatus.Active,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,

    // Package and service details.
    val packageName: String? = null,
    val serviceProductId: UUID = EMPTY_UUID,
    val serviceName: String? = null,
    val pricePaid: java.math.BigDecimal = java.math.BigDecimal.ZERO,

    // singlePrice is the single-session price of the service.
    val singlePrice: java.math.BigDecimal = java.math.BigDecimal.ZERO,
    val receiptNo: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,

    /** Amount refunded against this balance. */
    val refundedAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO,
    val ledgerTracked: Boolean = false
) : SyncEntity {

    /**
     * Computed on every read rather than stored, so it always follows copy() changes. For example,
     * 10 total and 3 used gives 7. There is no clamping, so 10 total and 12 used gives -2.
     */
    val remainingSessions: Int get() = totalSessions - usedSessions
}
