package com.garnevel.core.designsystem.layout

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Adaptive (min-size) columns that stop adding columns once [maxColumns] is reached.
 *
 * The available width is distributed evenly across the resulting columns.
 */
data class CappedAdaptive(
    val minSize: Dp,
    val maxColumns: Int,
) : GridCells {
    /**
     * A zero maxColumns would make distributeCells divide by zero.
     */
    init {
        require(minSize > 0.dp) { "minSize must be larger than zero, was $minSize" }
        require(maxColumns > 0) { "maxColumns must be larger than zero, was $maxColumns" }
    }

    /**
     * Example: 1000px, spacing 16, minSize 200px, maxColumns 3 gives 4 uncapped columns, capped to
     * 3.
     */
    override fun Density.calculateCrossAxisCellSizes(
        availableSize: Int,
        spacing: Int,
    ): List<Int> = distributeCells(
        availableSizePx = availableSize,
        columns = cappedColumnCount(availableSize, spacing, minSize.roundToPx(), maxColumns),
        spacingPx = spacing,
    )
}
