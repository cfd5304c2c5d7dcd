/*
 * Holds one employee's record as an immutable data class covering identity and PIN, store link,
 * role flags, pharmacist licence and discount limits. Only employeeId is required, so callers can
 * build partial records and use copy() to change single fields.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * storeId defaults to EMPTY_UUID and discountPeriodUnit to "Day", while the nullable discount
 * fields stay null unless set.
 */
data class Employee(
    val employeeId: UUID,
    val name: String = "",
    val pin: String = "",
    val isDiscontinued: Boolean = false,
    val isSupervisor: Boolean = false,
    val storeId: UUID = EMPTY_UUID,
    val no: String? = null,
    val isWaiter: Boolean = false,
    val isCashier: Boolean = false,
    val isServiceProvider: Boolean = false,
    val isTechnician: Boolean = false,
    val serviceSkills: List<String> = emptyList(),
    val isPharmacist: Boolean = false,
    val pharmacistLicenseNo: String? = null,
    val enabledDiscount: Boolean = false,
    val discountLimit: BigDecimal? = null,
    val maxDiscountPercentage: BigDecimal? = null,
    val discountPeriodCount: Int? = null,
    val discountPeriodUnit: String = "Day",
    val discountName: String? = null,
    val canEditMemberName: Boolean = false,
    val isAdministrator: Boolean = false,
    val isBackoffice: Boolean = false,
)
