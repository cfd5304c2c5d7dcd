/*
 * Groups one parent ticket, its child tickets and lines, an owner ticket ID and a reuse flag.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Ticket
import java.util.UUID

data class PlateSplitPlan(
    val parent: Ticket,
    val children: List<Ticket>,
    val childLines: List<LineItem>,
    val sideEffectOwnerTicketId: UUID,
    val reusedExisting: Boolean,
)
