package com.garnevel.core.data.db

/**
 * Carries IsActive but, unlike allergy and consent rows, no Drained field.
 */
data class PatientMedicationMirror(
    val PatientMedicationId: String,
    val CustomerId: String,
    val Json: String,
    val IsActive: Long,
)
