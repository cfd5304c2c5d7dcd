/*
 * Routing result: the new kitchen orders plus the line items marked as sent.
 */
package com.garnevel.feature.kitchen

import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.LineItem

data class KitchenRouting(
    val orders: List<KitchenOrder>,
    val updatedItems: List<LineItem>,
)
