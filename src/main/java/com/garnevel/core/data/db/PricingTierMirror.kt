package com.garnevel.core.data.db

/**
 * IsDiscontinued is a Long because SQLite has no boolean type.
 */
data class PricingTierMirror(
    val PricingTierId: String,
    val Json: String,
    val IsDiscontinued: Long,
    val ValidFrom: String?,
    val ValidUntil: String?
)
