package com.garnevel.shelf.net

import java.util.UUID

/** A line of an inspection. */
data class InspectionLine(
    val locationCode: String,
    val productId: UUID?,
    val quantity: Int,
    val reasonCode: String?,
)
