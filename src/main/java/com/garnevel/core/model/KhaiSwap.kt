/*
 * A substitute product, by id, name and price, carried by a Swap decision.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class KhaiSwap(val productId: UUID, val name: String, val price: BigDecimal)
