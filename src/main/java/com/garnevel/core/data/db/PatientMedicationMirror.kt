/*
 * Immutable value of three non-null Strings, json unparsed here, and one Long.
 */
package com.garnevel.core.data.db

data class PatientMedicationMirror(
    val patientMedicationId: String,
    val customerId: String,
    val json: String,
    val isActive: Long,
)
