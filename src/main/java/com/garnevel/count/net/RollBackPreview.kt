/*
 * Immutable result of one roll-back preview, holding counted unit, inbound and outbound movement,
 * and latest submitted close.
 */
package com.garnevel.count.net

import java.math.BigDecimal
import java.time.LocalDate

data class RollBackPreview(
    val countedUnit: BigDecimal,
    val movedIn: BigDecimal,
    val movedOut: BigDecimal,
    val latestSubmittedClose: LocalDate?,
)
