package com.garnevel.core.data.db

/**
 * IsActive is a Long, not a Boolean, so callers compare numbers.
 */
data class BuffetGuestCategoryMirror(
    val BuffetGuestCategoryId: String,
    val Code: String,
    val Json: String,
    val SortOrder: Long,
    val IsActive: Long,
)
