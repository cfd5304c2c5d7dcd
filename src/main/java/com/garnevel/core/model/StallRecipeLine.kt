package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * One line of a recipe-composed item — a component (ingredient) and how many
 * "portions" of it go into one unit of the bought item.
 */
data class StallRecipeLine(
    val componentProductId : UUID = EMPTY_UUID,
    val componentName : String = "",
    /** Portions of the component per one unit of the bought item. */
    val portions : BigDecimal = BigDecimal.ZERO
)
