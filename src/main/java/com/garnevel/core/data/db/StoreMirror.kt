/*
 * Pairs a store id with its JSON text and carries no sync metadata.
 */
package com.garnevel.core.data.db

data class StoreMirror(
    val storeId: String,
    val json: String
)
