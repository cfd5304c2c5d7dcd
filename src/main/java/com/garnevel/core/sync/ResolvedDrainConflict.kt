/*
 * Holds the HTTP status, code and entity number of a resolved drain conflict.
 */
package com.garnevel.core.sync

data class ResolvedDrainConflict(
    val httpStatus: Int,
    val code: String,
    val entityNo: String,
)
