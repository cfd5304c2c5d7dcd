package com.garnevel.core.data.db

/**
 * Equality compares all fields, so one PhotoId with different Uploaded values compares unequal.
 */
data class PassThroughBalancePhotoMirror(
    val PhotoId: String,
    val SupplierId: String,
    val SupplierName: String,
    val PhotoDay: String,
    val TakenAtTs: String,
    val LocalPath: String?,
    val StoreId: String,
    val DeclaredBalance: String?,
    val Note: String?,
    val CapturedById: String?,
    val CapturedByName: String?,
    val SalesTillId: String?,
    val TillNo: String?,
    val Uploaded: Long,
    val IsTillClosing: Long,
)
