package com.garnevel.core.data.db

/**
 * Only Code, SortOrder and IsActive sit outside the Json text.
 */
data class BuffetPackageMirror(
    val BuffetPackageId: String,
    val Code: String,
    val Json: String,
    val SortOrder: Long,
    val IsActive: Long,
)
