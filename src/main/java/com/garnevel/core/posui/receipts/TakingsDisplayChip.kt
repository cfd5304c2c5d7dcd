package com.garnevel.core.posui.receipts

import com.garnevel.core.model.TillClosurePaymentSummary
import java.math.BigDecimal

/**
 * A tender rendered as a display chip: a label and amount, an optional [count], and the
 * [source] summary it was built from.
 */
internal data class TakingsDisplayChip(val label: String, val amount: BigDecimal, val count: Int? = null, val source: TillClosurePaymentSummary)
