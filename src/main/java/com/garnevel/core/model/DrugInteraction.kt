/*
 * Holds one interaction between two active ingredients, with its severity, description and
 * optional clinical notes, plus the sync-tracking fields that SyncEntity requires.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every parameter has a default, so a new record starts active and Synced, with no sync direction,
 * drain time or error.
 */
data class DrugInteraction(
    val drugInteractionId: UUID = EMPTY_UUID,
    val activeIngredientA: String = "",
    val activeIngredientB: String = "",
    val severity: String = "",
    val description: String = "",
    val clinicalEffect: String? = null,
    val recommendation: String? = null,
    val isActive: Boolean = true,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
