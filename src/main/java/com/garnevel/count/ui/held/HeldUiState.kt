package com.garnevel.count.ui.held

import com.garnevel.count.domain.ConflictResolution
import com.garnevel.count.domain.CountConflict
import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * now is read when the state is built; copy() keeps the earlier value unless a new one is passed.
 * Lines with no preview add zero to both totals.
 */
data class HeldUiState(
    val loaded: Boolean = false,
    val held: List<HeldSummary> = emptyList(),
    val now: OffsetDateTime = OffsetDateTime.now(),

    // The count under post/preview.
    val posting: HeldSummary? = null,
    val phase: PostPhase = PostPhase.Idle,
    // Each counted line paired with its preview (null when a line has none).
    val lines: List<PostLine> = emptyList(),
    val previewOffline: Boolean = false,

    // Conflict handling.
    val conflicts: List<CountConflict> = emptyList(),
    val showConflicts: Boolean = false,
    val resolution: ConflictResolution? = null,

    // After Posted.
    val postedCount: Int = 0,
    val postedOnline: Boolean = false,
) {
    /** Stock moved across all previewed lines, both directions. */
    val movedIn: BigDecimal get() = lines.fold(BigDecimal.ZERO) { a, l -> a + (l.preview?.movedIn ?: BigDecimal.ZERO) }
    /**
     * Lines without a preview count as zero here too, so with no previews both totals are 0.
     */
    val movedOut: BigDecimal get() = lines.fold(BigDecimal.ZERO) { a, l -> a + (l.preview?.movedOut ?: BigDecimal.ZERO) }

    /** Below-zero rows first, then by name. */
    val orderedLines: List<PostLine>
        get() = lines.sortedWith(compareByDescending<PostLine> { it.belowZero }.thenBy { it.row.name })
}
