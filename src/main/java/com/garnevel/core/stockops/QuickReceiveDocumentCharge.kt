package com.garnevel.core.stockops

import java.math.BigDecimal

/**
 * A charge / adjustment line read off the source document.
 */
data class QuickReceiveDocumentCharge(
    val description: String,
    val kind: QuickReceiveChargeKind,
    val rate: BigDecimal? = null,
    val taxableAmount: BigDecimal? = null,
    val amount: BigDecimal,
)
