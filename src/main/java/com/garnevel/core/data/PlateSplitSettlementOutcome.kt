/*
 * Holds a parent ticket's split children, separated into settled and remaining ones, plus whether
 * everything can be finalized.
 */
package com.garnevel.core.data

import java.util.UUID

data class PlateSplitSettlementOutcome(
  val parentTicketId: UUID,
  val tableSessionId: UUID?,
  val settledChildTicketIds: List<UUID>,
  val remainingChildTicketIds: List<UUID>,
  val canFinalizeParentAndTable: Boolean,
)
