/*
 * Sums cash movements into totals of money added and money removed, and exposes their difference
 * as net.
 */
package com.garnevel.core.posui.cash

import com.garnevel.core.model.CashMovement
import java.math.BigDecimal

/**
 * Roll-up of a drawer's movements: total money added and removed, summed from absolute amounts.
 */
data class CashMovementTotals(
    val moneyIn: BigDecimal,
    val moneyOut: BigDecimal,
) {
    val net: BigDecimal get() = moneyIn.subtract(moneyOut)

    companion object {
        // An empty list yields zero for both totals.
        fun of(movements: List<CashMovement>): CashMovementTotals {
            var moneyIn = BigDecimal.ZERO
            var moneyOut = BigDecimal.ZERO
            for (movement in movements) {
                // The type's addsToDrawer flag decides the direction, not the amount's sign, so a
                // movement of -5 still adds 5 to one side.
                if (movement.type.addsToDrawer) {
                    moneyIn = moneyIn.add(movement.amount.abs())
                } else {
                    moneyOut = moneyOut.add(movement.amount.abs())
                }
            }
            return CashMovementTotals(moneyIn, moneyOut)
        }
    }
}
