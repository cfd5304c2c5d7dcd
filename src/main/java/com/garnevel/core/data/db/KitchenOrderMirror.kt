/*
 * Kitchen order row with JSON, creation time as text and a Long drained flag.
 */
package com.garnevel.core.data.db

data class KitchenOrderMirror(
    val kitchenOrderId: String,
    val json: String,
    val createdAt: String,
    val drained: Long,
)
