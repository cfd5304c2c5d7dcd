/*
 * One line's choice, read by canPropose; a Swap must carry a swap.
 */
package com.garnevel.core.model

import java.util.UUID

data class KhaiDecision(
    val lineId: UUID,
    val decision: String = "Make",
    val swap: KhaiSwap? = null
)
