package com.garnevel.core.model

import java.util.UUID

/** A single option within a variance group. */
data class VarianceOption(
    val varianceId: UUID = EMPTY_UUID,
    val option: String = "",
)
