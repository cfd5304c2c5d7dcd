package com.garnevel.core.data.db

/**
 * Quantity is a String, so parse it before any arithmetic.
 */
data class InventoryLotMirror(
    val InventoryLotId: String,
    val ProductId: String,
    val Json: String,
    val LotNo: String,
    val ExpiryDate: String?,
    val BatchStatus: String,
    val Quantity: String,
)
