/*
 * Immutable record of one delivery surcharge with its kind, name and decimal amount.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class DeliverySurchargeLine(
    val surchargeId: UUID,
    val kind: DeliverySurchargeKind,
    val name: String,
    val amount: BigDecimal,
)
