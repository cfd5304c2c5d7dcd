/*
 * Selects a quantity of one line item to refund, with an optional allocated amount.
 */
package com.garnevel.feature.service

import java.math.BigDecimal
import java.util.UUID

data class RefundSelection(val lineItemId: UUID, val quantity: BigDecimal, val allocatedAmount: BigDecimal? = null)
