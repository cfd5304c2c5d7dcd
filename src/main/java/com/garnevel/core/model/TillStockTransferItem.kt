/*
 * One product line in a till stock transfer, with the sent quantity and an optional received
 * quantity.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class TillStockTransferItem(
    val productId: UUID = EMPTY_UUID,
    val code: String? = null,
    val name: String? = null,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val receivedQuantity: BigDecimal? = null
)
