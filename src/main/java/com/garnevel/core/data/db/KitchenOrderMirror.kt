package com.garnevel.core.data.db

/**
 * Drained is held as a Long flag, not a Boolean.
 */
data class KitchenOrderMirror(
    val KitchenOrderId: String,
    val Json: String,
    val CreatedAt: String,
    val Drained: Long,
)
