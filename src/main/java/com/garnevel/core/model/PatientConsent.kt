/*
 * Immutable record of one consent decision for a customer, with the sync fields SyncEntity
 * requires; being a data class, copy() gives altered versions.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * With defaults only, the consent starts ungranted, Synced with direction None, and both
 * consentedAt and revokedAt unset.
 */
data class PatientConsent(
    val patientConsentId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val customerName: String = "",
    val consentType: String = "",
    val scope: String? = null,
    val isGranted: Boolean = false,
    val patientIdType: String? = null,
    val patientIdValue: String? = null,
    val recordedByEmployeeId: UUID? = null,
    val recordedByName: String? = null,
    val consentedAt: OffsetDateTime? = null,
    val revokedAt: OffsetDateTime? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
