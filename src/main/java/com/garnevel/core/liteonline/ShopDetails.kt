package com.garnevel.core.liteonline

/**
 * The shop-details screen's fields.
 */
public data class ShopDetails(
    val description: String = "",
    val phone: String = "",
    val addressLine: String = "",
    val hoursNote: String = "",
)
