package com.garnevel.core.model

import java.time.LocalDate

/**
 * Supply / prescriber-documentation capture for a prescription line.
 *
 * [basis] is the constant [PRESCRIPTION] or [PHARMACIST_SUPPLY] string. A
 * [PRESCRIPTION] supply needs the prescriber's name; a [PHARMACIST_SUPPLY]
 * needs the "why supplied" [reason].
 */
data class SupplyRecord(
    val basis: String,
    val prescriberName: String? = null,
    val prescriberRegistrationNo: String? = null,
    val prescriptionNo: String? = null,
    val prescriptionDate: LocalDate? = null,
    val reason: String? = null,
) {
    companion object {
        /**
         * Compared case-sensitively in isComplete, so basis must match one of these strings
         * exactly.
         */
        const val PRESCRIPTION = "Prescription"
        const val PHARMACIST_SUPPLY = "PharmacistSupply"
    }

    /** True when the field required by [basis] is filled in. */
    fun isComplete(): Boolean = when (basis) {
        // A basis matching neither constant always counts as incomplete, whatever fields are
        // filled.
        PRESCRIPTION -> !prescriberName.isNullOrBlank()
        PHARMACIST_SUPPLY -> !reason.isNullOrBlank()
        else -> false
    }
}
