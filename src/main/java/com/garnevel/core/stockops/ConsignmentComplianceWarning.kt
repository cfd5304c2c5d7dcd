package com.garnevel.core.stockops

import java.time.LocalDate

/**
 * isExpired is stored rather than derived, so it can be set while expiryDate and daysToExpiry are
 * null.
 */
data class ConsignmentComplianceWarning(
    val documentType: String,
    val personName: String?,
    val expiryDate: LocalDate?,
    val daysToExpiry: Int?,
    val isExpired: Boolean,
) {
    // Splits camel case into words, e.g. "DrugLicense" -> "Drug License"
    val readableType: String
        get() = documentType.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").ifBlank { documentType }
}
