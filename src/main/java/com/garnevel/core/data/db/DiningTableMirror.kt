/*
 * Row shape for the dining table mirror: a JSON copy plus nullable lookup columns.
 */
package com.garnevel.core.data.db

data class DiningTableMirror(
    val diningTableId: String,
    val json: String,
    val storeId: String?,
    val no: String?,
    val location: String?,
    val seating: Long?,
    val isDiscontinued: Long
)
