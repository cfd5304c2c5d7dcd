package com.garnevel.feature.service

import java.math.BigDecimal

/**
 * Where the appointment deposit stands at checkout.
 *
 * - [required]: the deposit the appointment calls for (zero = no deposit).
 * - [held]: the portion already held on this ticket.
 * - [collected]: whether the deposit has been collected.
 */
data class DepositStanding(
  val required: BigDecimal = BigDecimal.ZERO,
  val held: BigDecimal = BigDecimal.ZERO,
  val collected: Boolean = false,
) {
  /** A deposit is required and not yet collected. */
  val due: Boolean get() = required.signum() > 0 && !collected

  /** Zero once collected, otherwise the full required amount. */
  val outstanding: BigDecimal get() = if (collected) BigDecimal.ZERO else required
}
