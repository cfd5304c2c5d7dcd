/*
 * Immutable value of three non-null Strings, json kept unparsed, plus one Long.
 */
package com.garnevel.core.data.db

data class PatientConsentMirror(
    val patientConsentId: String,
    val customerId: String,
    val json: String,
    val drained: Long,
)
