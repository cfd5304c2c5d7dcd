/*
 * Wraps a calculated close summary and exposes its till and expected cash as read-through
 * properties.
 */
package com.garnevel.retail.lite.ui.till

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TillClosureSummary
import java.math.BigDecimal

/** Calculated, not-yet-applied close summary. */
data class TillClosureSnapshot(val summary: TillClosureSummary) {
    val till: SalesTill get() = summary.till
    val expectedCash: BigDecimal? get() = summary.expectedCash
}
