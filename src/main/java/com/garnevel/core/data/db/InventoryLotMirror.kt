/*
 * Inventory lot row with its product, lot number, optional expiry, status and quantity kept as
 * text.
 */
package com.garnevel.core.data.db

data class InventoryLotMirror(
    val inventoryLotId: String,
    val productId: String,
    val json: String,
    val lotNo: String,
    val expiryDate: String?,
    val batchStatus: String,
    val quantity: String,
)
