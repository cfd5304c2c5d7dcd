package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Domain row for **ProductCatalog** — links Product ↔ Catalog with a catalog-level selling price and code.
 */
data class ProductCatalog(
    val productCatalogId: UUID = EMPTY_UUID,
    val catalogId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val selling: BigDecimal? = null,
    val code: String = "",
    val isDiscontinued: Boolean = false,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
