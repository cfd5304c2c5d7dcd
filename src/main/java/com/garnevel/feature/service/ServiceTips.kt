package com.garnevel.feature.service

import com.garnevel.core.model.Payment
import java.math.BigDecimal

/** Puts the tip on the first payment whose amount covers it. */
object ServiceTips {

    fun onTender(
        payments: List<Payment>,
        tip: BigDecimal,
    ): List<Payment> =
        if (tip.signum() <= 0)
            payments
        else {
            // If no payment covers the tip, the target is -1 and the payments come back without a
            // tip.
            val target = payments
                .indexOfFirst { it.amount.compareTo(tip) >= 0 }
            payments.mapIndexed { i, p ->
                if (i == target) p.copy(tipAmount = tip) else p
            }
        }
}
