/*
 * Immutable record of one stall-day event; timestamp has no default, so every instance must be
 * given one.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

data class StallDayEvent(
    val type: String = "",
    val description: String = "",
    val amount: BigDecimal? = null,
    val supplierName: String? = null,
    val referenceId: UUID? = null,
    val timestamp: OffsetDateTime,
)
