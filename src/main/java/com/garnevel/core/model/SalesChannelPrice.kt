package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * A sales channel's line on a product's price sheet. [isActive]/[isChannelDiscontinued] describe the
 * channel; [buying]/[selling] are null when not set. A channel line is only offered when it is both
 * active and not discontinued ([isOffered]).
 */
data class SalesChannelPrice(
    val salesChannelId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val isActive: Boolean = true,
    val isChannelDiscontinued: Boolean = false,
    val buying: BigDecimal? = null,
    val selling: BigDecimal? = null,
) {
    /**
     * With the default flags a line is offered, but an active channel that is discontinued is not.
     */
    val isOffered: Boolean get() = isActive && !isChannelDiscontinued
}
