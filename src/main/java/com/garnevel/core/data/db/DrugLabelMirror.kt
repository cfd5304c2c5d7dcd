/*
 * Row value linking a drug label id to a product id and JSON.
 */
package com.garnevel.core.data.db

data class DrugLabelMirror(
    val drugLabelId: String,
    val productId: String,
    val json: String,
)
