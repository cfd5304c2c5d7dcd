package com.garnevel.feature.service

import java.math.BigDecimal

/**
 * The service-desk payment math.
 *
 * `payable = bill + tip − applicable deposit`, clamped at ZERO.
 */
data class ServicePayable(
    val bill: BigDecimal,
    val tip: BigDecimal,
    val depositApplied: BigDecimal
) {
    /**
     * A deposit larger than bill plus tip yields zero, never a negative payable.
     */
    val amount: BigDecimal get() = (bill + tip - depositApplied).max(BigDecimal.ZERO)

    companion object {
        /** Clamps bill and tip at zero; the applied deposit is derived from the clamped bill. */
        fun of(bill: BigDecimal, tip: BigDecimal, depositHeld: BigDecimal): ServicePayable {
            // Clamping first means the applied deposit is always derived from a non-negative bill.
            val safeBill = bill.max(BigDecimal.ZERO)
            val safeTip = tip.max(BigDecimal.ZERO)
            return ServicePayable(
                bill = safeBill,
                tip = safeTip,
                depositApplied = ServiceDepositRules.applicable(depositHeld, safeBill)
            )
        }
    }
}
