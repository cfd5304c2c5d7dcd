package com.garnevel.core.posui.counter

import java.math.BigDecimal
import java.util.UUID

/** Per-line edit-merge state: the percent adjustment and the selected variance ids. */
data class LineEditMetadata(
    val percent: BigDecimal?,
    val varianceIds: List<UUID>,
)
