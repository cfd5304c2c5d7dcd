package com.garnevel.core.data.db

/** Read-only copy of a category ([CategoryMirror]). */
data class CategoryMirror(
    val categoryId: String,
    val json: String,
    val name: String?,
    val isDiscontinued: Long,
)
