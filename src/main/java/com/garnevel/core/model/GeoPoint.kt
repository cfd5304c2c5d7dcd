package com.garnevel.core.model

import java.math.BigDecimal

/**
 * Value object with no platform dependencies.
 */
data class GeoPoint(
    val latitude: BigDecimal,
    val longitude: BigDecimal,
)
