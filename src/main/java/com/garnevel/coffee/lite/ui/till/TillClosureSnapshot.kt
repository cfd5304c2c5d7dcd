/*
 * Wraps a till closure summary and exposes its till and expected cash directly, so callers need
 * not reach through the summary.
 */
package com.garnevel.coffee.lite.ui.till

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TillClosureSummary
import java.math.BigDecimal

data class TillClosureSnapshot(
    val summary: TillClosureSummary,
) {
    val till: SalesTill get() = summary.till
    val expectedCash: BigDecimal get() = summary.expectedCash
}
