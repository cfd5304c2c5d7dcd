package com.garnevel.core.data.db

/** Read-only copy of a catalog entry ([CatalogMirror]). */
data class CatalogMirror(
    val CatalogId: String,
    val Json: String,
    val IsDiscontinued: Long,
    val ValidFrom: String?,
    val ValidUntil: String?,
)
