package com.garnevel.service.lite.ui.today

import com.garnevel.service.lite.domain.TodayBoard
import com.garnevel.service.lite.domain.TodayRow
import java.time.LocalDate
import java.util.UUID

/**
 * UI state of the Today screen.
 *
 * The selected row is stored by id, not object, so [selected] is recomputed from the
 * current [rows].
 */
data class TodayUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val date: LocalDate = LocalDate.now(),
    val rows: List<TodayRow> = emptyList(),
    val selectedId: UUID? = null,
    val needsAttention: Int = 0,
    val notice: TodayNotice? = null,
) {
    /**
     * Null when nothing is selected or the selected id no longer appears in rows.
     */
    val selected: TodayRow? get() = rows.firstOrNull { it.id == selectedId }

    /**
     * Recomputed on every read from the current rows.
     */
    val openCount: Int get() = TodayBoard.openCount(rows)
}
