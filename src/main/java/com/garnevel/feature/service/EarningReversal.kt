package com.garnevel.feature.service

import java.math.BigDecimal
import java.util.UUID

/** One earnings reversal for a refunded line item and its employee. */
data class EarningReversal(
  val lineItemId: UUID,
  val employeeId: UUID,
  val amount: BigDecimal,
  /** The earning was already paid out. */
  val alreadyPaid: Boolean,
)
