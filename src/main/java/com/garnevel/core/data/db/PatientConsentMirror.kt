package com.garnevel.core.data.db

/**
 * Unlike allergy and medication rows, this carries no IsActive field.
 */
data class PatientConsentMirror(
    val PatientConsentId: String,
    val CustomerId: String,
    val Json: String,
    val Drained: Long,
)
