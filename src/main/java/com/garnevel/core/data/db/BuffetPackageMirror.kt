/*
 * Holds one buffet package with its code, JSON payload, sort position and isActive value stored as
 * a Long.
 */
package com.garnevel.core.data.db

data class BuffetPackageMirror(
    val buffetPackageId: String,
    val code: String,
    val json: String,
    val sortOrder: Long,
    val isActive: Long,
)
