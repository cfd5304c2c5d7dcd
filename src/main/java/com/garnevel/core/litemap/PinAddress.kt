package com.garnevel.core.litemap

/**
 * A reverse-geocoded pin: each part is null when the geocoder had none. [country] is the ISO
 * country code.
 */
data class PinAddress(
    val addressLine: String?,
    val city: String?,
    val state: String?,
    val zip: String?,
    val country: String? = null,
)
