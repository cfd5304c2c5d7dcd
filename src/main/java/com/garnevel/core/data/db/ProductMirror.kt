package com.garnevel.core.data.db

/**
 * Only ProductId, Json and IsTillControlled are non-null. The other columns may be null.
 */
data class ProductMirror(
    val ProductId: String,
    val Json: String,
    val Code: String?,
    val Sku: String?,
    val Name: String?,
    val ChangedTimestamp: String?,
    val IsTillControlled: Long
)
