/*
 * A stored delivery destination with a label, an address line, and an optional postal code,
 * coordinates and distance.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class DeliverySavedAddress(
    val label: String = "",
    val line: String = "",
    val postalCode: String? = null,
    val location: GeoPoint? = null,
    val distanceKm: BigDecimal? = null
)
