package com.garnevel.core.data.db

/** Read-only copy of a catalog entry ([CatalogMirror]). */
data class CatalogMirror(
    val catalogId: String,
    val json: String,
    val isDiscontinued: Long,
    val validFrom: String?,
    val validUntil: String?,
)
