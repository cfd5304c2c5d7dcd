package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.KhaiDecision
import java.util.UUID

/**
 * A cashier's decision on an arrived online order, carried as plain values.
 */
sealed interface AppOrderAnswer {
    /**
     * Accept the order as listed.
     */
    data object Accept : AppOrderAnswer

    /**
     * Some lines are out of stock — quote the decided [lines]; [soldOut]
     * holds the out-of-stock ones.
     */
    data class Propose(
        val lines: List<KhaiDecision>,
        val soldOut: Set<UUID>,
    ) : AppOrderAnswer

    /**
     * Every line is out of stock.
     */
    data class AllOut(val soldOut: Set<UUID>) : AppOrderAnswer
}
