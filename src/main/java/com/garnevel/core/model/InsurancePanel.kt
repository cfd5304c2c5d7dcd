/*
 * Describes an insurance panel that claims refer to through insurancePanelId, with an active flag
 * and the SyncEntity sync-tracking fields.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * A new panel defaults to active, with no price tier.
 */
data class InsurancePanel(
    val insurancePanelId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val priceTier: String? = null,
    val isActive: Boolean = true,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
