package com.garnevel.core.model

import java.util.UUID

/** Group for variance options. */
data class Variance(
    val varianceId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val isDiscontinued: Boolean = false,
    val sortOrder: Int = 0,
)
