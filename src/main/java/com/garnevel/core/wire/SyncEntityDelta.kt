/*
 * Holds one entity's changed rows and the ids deleted from it.
 */
package com.garnevel.core.wire

import java.util.UUID

data class SyncEntityDelta(
    val rows: List<SyncRow>,
    val deletedIds: List<UUID>,
)
