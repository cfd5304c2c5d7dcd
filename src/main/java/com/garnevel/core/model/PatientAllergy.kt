/*
 * Immutable allergy record for one customer, carrying the four sync fields that SyncEntity
 * requires.
 */
package com.garnevel.core.model

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every parameter has a default, so a bare constructor call yields an active record marked Synced
 * with direction None.
 */
data class PatientAllergy(
    val patientAllergyId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val allergen: String = "",
    val allergenType: String? = null,
    val reaction: String? = null,
    val severity: String? = null,
    val isActive: Boolean = true,
    val reportedBy: String? = null,
    val reportedDate: LocalDate? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
