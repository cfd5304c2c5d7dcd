/*
 * Holds the label text for one product, with optional Thai and Malay names, dosage, warning and
 * storage wording, two compliance flags, and the sync-tracking fields that SyncEntity requires.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Both flags default to false, and both IDs default to EMPTY_UUID until they are set.
 */
data class DrugLabel(
    val drugLabelId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val productName: String = "",
    val thaiName: String? = null,
    val malayName: String? = null,
    val dosageInstruction: String? = null,
    val warnings: String? = null,
    val storageCondition: String? = null,
    val labelFormat: String? = null,
    val isGppCompliant: Boolean = false,
    val isBilingual: Boolean = false,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
