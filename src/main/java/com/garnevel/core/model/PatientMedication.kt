package com.garnevel.core.model

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

// A medication recorded for a patient; isActive tells whether it is still being taken.
data class PatientMedication(
    val patientMedicationId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val medicationName: String = "",
    val activeIngredient: String? = null,
    val dosage: String? = null,
    val frequency: String? = null,
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
    val isActive: Boolean = true,
    val prescribedBy: String? = null,
    val notes: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
