package com.garnevel.core.data.db

/**
 * Json is compared as raw text by the generated equals.
 */
data class PatientAllergyMirror(
    val PatientAllergyId: String,
    val CustomerId: String,
    val Json: String,
    val IsActive: Long,
    val Drained: Long,
)
