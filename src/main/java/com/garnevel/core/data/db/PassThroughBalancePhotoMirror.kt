/*
 * Immutable holder of fifteen read-only fields: six required Strings, seven nullable Strings and
 * two Long values, with equality compared across every field.
 */
package com.garnevel.core.data.db

data class PassThroughBalancePhotoMirror(
    val photoId: String,
    val supplierId: String,
    val supplierName: String,
    val photoDay: String,
    val takenAtTs: String,
    val localPath: String?,
    val storeId: String,
    val declaredBalance: String?,
    val note: String?,
    val capturedById: String?,
    val capturedByName: String?,
    val salesTillId: String?,
    val tillNo: String?,
    val uploaded: Long,
    val isTillClosing: Long,
)
