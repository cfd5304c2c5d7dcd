/*
 * Links one product to one catalog, with JSON and a Long discontinued flag.
 */
package com.garnevel.core.data.db

data class ProductCatalogMirror(
    val productCatalogId: String,
    val json: String,
    val catalogId: String,
    val productId: String,
    val isDiscontinued: Long
)
