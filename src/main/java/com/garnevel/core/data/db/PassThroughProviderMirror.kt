package com.garnevel.core.data.db

/**
 * Every field is non-null, unlike most fields of the balance photo row.
 */
data class PassThroughProviderMirror(
    val SupplierId: String,
    val Name: String,
    val Code: String,
    val Mode: String,
)
