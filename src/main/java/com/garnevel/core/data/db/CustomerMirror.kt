/*
 * Immutable customer row value in which every column except the id, json and isDiscontinued may be
 * null.
 */
package com.garnevel.core.data.db

@Suppress("PropertyName")
data class CustomerMirror(
    val customerId: String,
    val json: String,
    val name: String?,
    val telephone: String?,
    val tier: String?,
    val membershipTier: String?,
    val icNumber: String?,
    val nationalId: String?,
    val passportNumber: String?,
    val no: String?,
    val isDiscontinued: Long
)
