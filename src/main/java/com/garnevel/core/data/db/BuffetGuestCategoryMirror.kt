/*
 * Holds one guest category with its code, JSON payload, sort position and isActive value stored as
 * a Long.
 */
package com.garnevel.core.data.db

data class BuffetGuestCategoryMirror(
    val buffetGuestCategoryId: String,
    val code: String,
    val json: String,
    val sortOrder: Long,
    val isActive: Long,
)
