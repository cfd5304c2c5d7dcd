package com.garnevel.core.fnbui

import java.util.UUID

/** Cash held by a rider, with its handovers. */
data class RiderCash(
    val id: UUID,
    val name: String,
    val heldSen: Long,
    val handovers: List<RiderCashHandover>,
)
