/*
 * Checks StockAuditBack.resolve, which maps a UI state to the one back action to take, on states
 * built from a single water line.
 */
package com.garnevel.stockaudit

import com.garnevel.stockaudit.ui.AuditDestination
import com.garnevel.stockaudit.ui.AuditItemUi
import com.garnevel.stockaudit.ui.AuditSheet
import com.garnevel.stockaudit.ui.StockAuditBack
import com.garnevel.stockaudit.ui.StockAuditUiState
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

/** Back on the audit: one step per press, and never a silent loss of counted lines. */
class StockAuditBackRulesTest {
    /**
     * Only the last argument, the counted quantity, varies between tests; with null, back from the
     * worklist steps to Start without asking.
     */
    private fun line(counted: BigDecimal?) = AuditItemUi(
        null, "WATER-500", "Water", "Groceries", "9556001000019", BigDecimal.TEN, BigDecimal.ZERO,
        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, null, counted,
    )

    @Test
    fun aWorklistWithCountsAsksBeforeDiscarding() {
        val state = StockAuditUiState(destination = AuditDestination.Worklist, items = listOf(line(BigDecimal("8"))))
        // One counted line is enough to turn back into a confirmation instead of a plain step.
        assertEquals(StockAuditBack.ConfirmDiscard, StockAuditBack.resolve(state))
    }

    @Test
    fun anOpenSheetClosesBeforeAnythingElseAndALockedScreenRefuses() {
        val sheet = StockAuditUiState(destination = AuditDestination.Worklist, sheet = AuditSheet.Count, items = listOf(line(null)))
        assertEquals(StockAuditBack.CloseSheet, StockAuditBack.resolve(sheet))
        // A lock wins even over an open sheet.
        assertEquals(StockAuditBack.Blocked, StockAuditBack.resolve(sheet.copy(lockedFrom = AuditDestination.Worklist)))
        // With the sheet closed and nothing counted, back steps from the worklist to Start.
        assertEquals(StockAuditBack.To(AuditDestination.Start), StockAuditBack.resolve(sheet.copy(sheet = AuditSheet.None)))
    }
}
