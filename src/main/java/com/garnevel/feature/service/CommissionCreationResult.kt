package com.garnevel.feature.service

import com.garnevel.core.model.CommissionRecord

/** Result of creating commissions for a ticket. */
data class CommissionCreationResult(
  val records: List<CommissionRecord>,
  val createdCount: Int,
  /** True when commissions already existed for the ticket and none were newly created. */
  val replayed: Boolean,
)
