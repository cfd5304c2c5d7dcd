package com.garnevel.core.designsystem.layout

// Adaptive (min-size) column counting, with an optional cap. Pure, with no Compose dependency.

/** Uncapped adaptive column count: as many ≥[minSizePx]-wide columns (plus [spacingPx]) fit, ≥1. */
fun uncappedColumnCount(availableSizePx: Int, spacingPx: Int, minSizePx: Int): Int =
    ((availableSizePx + spacingPx) / (minSizePx + spacingPx)).coerceAtLeast(1)

/** [uncappedColumnCount] limited to [maxColumns]. */
fun cappedColumnCount(availableSizePx: Int, spacingPx: Int, minSizePx: Int, maxColumns: Int): Int =
    uncappedColumnCount(availableSizePx, spacingPx, minSizePx).coerceAtMost(maxColumns)

/**
 * Distribute non-spacing space evenly across [columns] cells: base size every cell gets, with the
 * remainder spread 1px to the first cells, so columns always span the full available width.
 */
fun distributeCells(availableSizePx: Int, columns: Int, spacingPx: Int): List<Int> {
    // Only columns - 1 gaps exist. Example: 1000px, 3 columns, spacing 16 gives remaining 968,
    // base 322, extra 2, so [323, 323, 322], which sums back to 1000 with the gaps.
    val remaining = availableSizePx - spacingPx * (columns - 1)
    val base = remaining / columns
    val extra = remaining % columns
    return List(columns) { index -> base + if (index < extra) 1 else 0 }
}
