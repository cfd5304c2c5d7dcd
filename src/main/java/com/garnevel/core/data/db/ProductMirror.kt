/*
 * Holds one product row: JSON, optional code, sku, name and timestamp, plus a Long till-control
 * flag.
 */
package com.garnevel.core.data.db

data class ProductMirror(
    val productId: String,
    val json: String,
    val code: String?,
    val sku: String?,
    val name: String?,
    val changedTimestamp: String?,
    val isTillControlled: Long
)
