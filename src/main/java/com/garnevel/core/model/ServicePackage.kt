package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

// MARK: - ServicePackage
//
// Prepaid session package template.

data class ServicePackage(
    val servicePackageId: UUID = EMPTY_UUID,

    val name: String = "",

    val productId: UUID = EMPTY_UUID,

    val serviceProductId: UUID = EMPTY_UUID,

    val totalSessions: Int = 0,

    val price: BigDecimal = BigDecimal.ZERO,

    val validityDays: Int? = null,

    val isActive: Boolean = true,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
