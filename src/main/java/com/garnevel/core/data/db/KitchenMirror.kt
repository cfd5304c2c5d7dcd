/*
 * Kitchen row with JSON, optional store, type and printer, and a Long discontinued flag.
 */
package com.garnevel.core.data.db

data class KitchenMirror(
    val kitchenId: String,
    val json: String,
    val storeId: String?,
    val kitchenType: String?,
    val printerDeviceId: String?,
    val isDiscontinued: Long,
)
