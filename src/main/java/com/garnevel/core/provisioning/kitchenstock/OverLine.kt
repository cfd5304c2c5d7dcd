/*
 * Keyed product and dish row holding a decimal over amount.
 */
package com.garnevel.core.provisioning.kitchenstock

import java.math.BigDecimal
import java.util.UUID

data class OverLine(val key: String, val productId: UUID, val dishName: String, val over: BigDecimal) {
    /**
     * Example: 2.500 becomes 2.5.
     */
    val overText: String get() = over.stripTrailingZeros().toPlainString()
}
