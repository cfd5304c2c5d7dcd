/*
 * Immutable data class that carries every value for a shop creation request, from the sign-up
 * proof and location through tax details to the owner's name and PIN.
 */
package com.garnevel.core.litesignup

/**
 * The last four parameters have defaults, so callers may omit them: app falls back to
 * "lite-android", and the other three fall back to null.
 */
data class CreateShopRequest(
    val signUpProof: String,
    val kind: LiteKind,
    val shopName: String,
    val country: String,
    val language: String,
    val latitude: Double,
    val longitude: Double,
    val addressLine: String,
    val city: String?,
    val state: String?,
    val postcode: String?,
    val taxRegistered: Boolean,
    val taxNo: String?,
    val tables: Int?,
    val ownerName: String,
    val pin: String,
    val retailType: RetailType? = null,
    val eulaVersion: String? = null,
    val app: String = "lite-android",
    val shopTypes: List<String>? = null,
)
