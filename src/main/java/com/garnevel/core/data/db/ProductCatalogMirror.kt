package com.garnevel.core.data.db

/**
 * IsDiscontinued is a Long because SQLite has no boolean type.
 */
data class ProductCatalogMirror(
    val ProductCatalogId: String,
    val Json: String,
    val CatalogId: String,
    val ProductId: String,
    val IsDiscontinued: Long
)
