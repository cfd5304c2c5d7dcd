/*
 * Pairs one barcode with the product id it maps to.
 */
package com.garnevel.core.data.db

data class ProductBarcodeMirror(
    val barcode: String,
    val productId: String
)
