package com.garnevel.count.ui.posted

import com.garnevel.count.domain.CountSession
import java.util.UUID

/**
 * The session, optional store and row ids that scope a posted view.
 */
data class PostedScope(
    val session: CountSession,
    val storeId: UUID?,
    val rowIds: List<UUID>,
)
