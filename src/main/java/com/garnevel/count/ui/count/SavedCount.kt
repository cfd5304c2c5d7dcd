/*
 * Holds a quantity under a product's UUID and name, compared by value.
 */
package com.garnevel.count.ui.count

import java.math.BigDecimal
import java.util.UUID

data class SavedCount(
    val productId: UUID,
    val productName: String,
    val quantity: BigDecimal,
)
