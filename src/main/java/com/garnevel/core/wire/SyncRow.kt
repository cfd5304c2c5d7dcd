package com.garnevel.core.wire

import java.util.UUID

/**
 * One entity delta row: its id and the row payload as a JSON string.
 */
data class SyncRow(val id: UUID, val json: String)
