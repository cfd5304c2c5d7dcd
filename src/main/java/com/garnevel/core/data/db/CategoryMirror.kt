package com.garnevel.core.data.db

/** Read-only copy of a category ([CategoryMirror]). */
data class CategoryMirror(
    val CategoryId: String,
    val Json: String,
    val Name: String?,
    val IsDiscontinued: Long,
)
