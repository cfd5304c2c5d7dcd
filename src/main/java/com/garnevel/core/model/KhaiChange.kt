/*
 * Plain data for a proposed Khai order change: its timestamps, decision lines and a new food
 * total.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * The status is free text, and the tracker treats the Waiting, Accepted, Declined and Expired
 * strings specially.
 */
data class KhaiChange(
    val status: String = "",
    val respondBy: OffsetDateTime? = null,
    val proposedAt: OffsetDateTime? = null,
    val respondedAt: OffsetDateTime? = null,
    val note: String? = null,
    val lines: List<KhaiDecision> = emptyList(),
    val newFoodTotal: BigDecimal = BigDecimal.ZERO,
)
