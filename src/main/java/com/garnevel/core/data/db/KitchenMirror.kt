package com.garnevel.core.data.db

/**
 * selectActiveForStore returns only rows whose IsDiscontinued is 0.
 */
data class KitchenMirror(
    val KitchenId: String,
    val Json: String,
    val StoreId: String?,
    val KitchenType: String?,
    val PrinterDeviceId: String?,
    val IsDiscontinued: Long,
)
