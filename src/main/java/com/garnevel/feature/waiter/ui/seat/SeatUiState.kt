package com.garnevel.feature.waiter.ui.seat

import com.garnevel.core.fnbui.SeatDetail
import com.garnevel.core.model.SeatingOption
import java.util.UUID

/** Detail sheet's working copy + tiny confirm state. */
data class SeatUiState(
    val tableNo: String = "",
    val zone: String? = null,
    val seating: Int? = null,
    val detail: SeatDetail = SeatDetail(),
    /** The store's configured seating options, shown in the sheet's picker grid. */
    val options: List<SeatingOption> = emptyList(),
    val storeId: UUID? = null,
    val submitting: Boolean = false,
    val error: String = "",
    /** Latches true after a successful seating; cleared by [SeatViewModel.onSeatedHandled]. */
    val seated: Boolean = false,
)
