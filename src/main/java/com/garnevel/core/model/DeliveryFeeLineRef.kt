package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * A single fee line: its id, the amount it adds, and its description.
 */
data class DeliveryFeeLineRef(val lineId: UUID, val amount: BigDecimal, val description: String)
