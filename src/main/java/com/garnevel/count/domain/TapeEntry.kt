package com.garnevel.count.domain

import java.math.BigDecimal

/**
 * One pushed line of a [CountTape]: [amount] as entered (negative for a `-` push) in the pack of
 * [factor] pcs that was active, with that pack's [label].
 */
data class TapeEntry(
    val amount: BigDecimal,
    val factor: BigDecimal,
    val label: String?,
) {
    /** The line in pcs: `amount × factor`, e.g. 2 of a 12-pack gives 24. */
    val pcs: BigDecimal get() = amount * factor
}
