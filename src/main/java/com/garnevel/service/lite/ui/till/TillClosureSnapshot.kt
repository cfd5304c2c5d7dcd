package com.garnevel.service.lite.ui.till

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TillClosureSummary

import java.math.BigDecimal

/**
 * Снимок смены для сверки при закрытии: [summary] — итог смены с ожидаемым остатком.
 */
data class TillClosureSnapshot(val summary: TillClosureSummary) {
    /**
     * Both getters read through to summary on each access, so they never diverge from it.
     */
    val till: SalesTill get() = summary.till
    val expectedCash: BigDecimal get() = summary.expectedCash
}
