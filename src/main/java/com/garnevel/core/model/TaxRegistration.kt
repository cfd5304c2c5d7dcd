/*
 * Holds tax registration identifiers, all optional and null by default; isThaiVatRegistered is the
 * only flag and defaults to false.
 */
package com.garnevel.core.model

data class TaxRegistration(
    val companyRegistrationName: String? = null,
    val thaiVatRegistrationNo: String? = null,
    val thaiVatBranchNo: String? = null,
    val isThaiVatRegistered: Boolean = false,
    val tin: String? = null,
    val sstRegistrationNo: String? = null,
    val registrationNo: String? = null,
    val registrationType: String? = null,
)
