/*
 * Holds one kitchen order line with its add-on modifiers; every property has a default, so it
 * builds with no arguments.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class KitchenOrderItem(
    val lineItemId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val productName: String = "",
    val quantity: BigDecimal = BigDecimal.ZERO,
    val notes: String? = null,
    val isCompleted: Boolean = false,
    val modifiers: List<AddOnItem> = emptyList(),
)
