/*
 * Holds one pricing tier row, with isDiscontinued kept as a Long rather than a Boolean.
 */
package com.garnevel.core.data.db

data class PricingTierMirror(
    val pricingTierId: String,
    val json: String,
    val isDiscontinued: Long,
    val validFrom: String?,
    val validUntil: String?
)
