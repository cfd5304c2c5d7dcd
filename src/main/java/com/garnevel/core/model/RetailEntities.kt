package com.garnevel.core.model

/**
 * Business registration number for the receipt footer line.
 * Uses the trimmed business registration when present; otherwise the trimmed tax registration
 * number, but only when its registration type is blank or "BRN". Null when none applies.
 */
fun Store.companyRegistrationNo(): String? {
    // A non-blank business registration wins over any tax registration.
    businessRegistration?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val registration = taxRegistration
    val digits = registration.registrationNo?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val type = registration.registrationType?.trim().orEmpty()
    // A tax number with any other registration type yields null rather than being shown.
    return digits.takeIf { type.isEmpty() || type.equals("BRN", ignoreCase = true) }
}

/**
 * True when the receipt design shows the company registration number, the country is Malaysia
 * ("MY" or "MALAYSIA", case-insensitive) and the store has no registration number to show.
 */
fun Store.missingSsmOnReceipt(country: String?, design: ReceiptDesign): Boolean =
    design.showCompanyRegNo &&
        country?.trim()?.uppercase() in setOf("MY", "MALAYSIA") &&
        companyRegistrationNo() == null
