package com.garnevel.core.data.db

/**
 * Only CustomerId, Json and IsDiscontinued are non-null; every other column may be null.
 */
@Suppress("PropertyName")
data class CustomerMirror(
    val CustomerId: String,
    val Json: String,
    val Name: String?,
    val Telephone: String?,
    val Tier: String?,
    val MembershipTier: String?,
    val IcNumber: String?,
    val NationalId: String?,
    val PassportNumber: String?,
    val No: String?,
    val IsDiscontinued: Long
)
