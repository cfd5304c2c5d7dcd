/*
 * Models one clinical alert tied to a ticket, customer and product, with its override and
 * resolution details and the sync-state fields that SyncEntity requires.
 */
package com.garnevel.core.model

import java.util.UUID

/**
 * With no arguments, every ID is EMPTY_UUID, alertType is Allergy, the override, timing and text
 * fields are null, and sync state is Synced with direction None.
 */
data class ClinicalAlert(
    val clinicalAlertId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val alertType: ClinicalAlertType = ClinicalAlertType.Allergy,
    val message: String = "",
    val detail: String? = null,
    val wasOverridden: Boolean = false,
    val overriddenByEmployeeId: UUID? = null,
    val overrideReason: String? = null,
    val alertedAt: java.time.OffsetDateTime? = null,
    val resolvedAt: java.time.OffsetDateTime? = null,
    val text: ClinicalAlertText? = null,
    override val syncStatus: com.garnevel.core.model.SyncStatus = com.garnevel.core.model.SyncStatus.Synced,
    override val lastSyncDirection: com.garnevel.core.model.SyncDirection = com.garnevel.core.model.SyncDirection.None,
    override val drainedTimestamp: java.time.OffsetDateTime? = null,
    override val lastSyncError: String? = null) : SyncEntity
