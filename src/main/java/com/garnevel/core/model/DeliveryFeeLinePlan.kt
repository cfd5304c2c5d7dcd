/*
 * Describes one change to a delivery fee line: keep, add, update or remove.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

sealed interface DeliveryFeeLinePlan {
    data object Keep : DeliveryFeeLinePlan
    data class Add(val amount: BigDecimal, val description: String) : DeliveryFeeLinePlan
    /**
     * extraLineIds defaults to empty and lists lines beyond lineId.
     */
    data class Update(val lineId: UUID, val amount: BigDecimal, val description: String, val extraLineIds: List<UUID> = emptyList()) : DeliveryFeeLinePlan
    data class Remove(val lineIds: List<UUID>) : DeliveryFeeLinePlan
}
