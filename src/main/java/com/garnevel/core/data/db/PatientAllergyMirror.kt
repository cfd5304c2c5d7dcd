/*
 * Immutable value of three Strings, json kept unparsed, plus two Long fields.
 */
package com.garnevel.core.data.db

data class PatientAllergyMirror(
    val patientAllergyId: String,
    val customerId: String,
    val json: String,
    val isActive: Long,
    val drained: Long,
)
