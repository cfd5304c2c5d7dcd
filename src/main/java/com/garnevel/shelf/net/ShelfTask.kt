/*
 * Immutable record of one shelf task: kind and state, product and location, suggested, picked and
 * placed quantities, claim and assignment details, timestamps and a version number. As a data
 * class it compares by value and changes by copy.
 */
package com.garnevel.shelf.net

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Quantities are BigDecimal; ids, claim data and timestamps are nullable, while names and codes
 * are not.
 */
data class ShelfTask(
    val taskId: UUID,
    val storeId: UUID?,
    val kind: TaskKind,
    val state: TaskState,
    val productId: UUID?,
    val productName: String,
    val productCode: String,
    val placementId: UUID?,
    val locationCode: String,
    val zone: String?,
    val fromLocation: String,
    val suggested: BigDecimal,
    val picked: BigDecimal,
    val placed: BigDecimal,
    val reasonCode: String,
    val reasonArgs: Map<String, String>,
    val confidence: Confidence,
    val assignedToId: UUID?,
    val assignedToName: String?,
    val claimedById: UUID?,
    val claimedByName: String?,
    val claimedAt: OffsetDateTime?,
    val leaseUntil: OffsetDateTime?,
    val openedAt: OffsetDateTime?,
    val changedAt: OffsetDateTime?,
    val note: String?,
    val partialReason: String?,
    val alertId: UUID?,
    val version: Int,
    val packSize: Int?,
) {
    /** Open = neither completed nor cancelled. */
    val isOpen: Boolean get() = state != TaskState.Completed && state != TaskState.Cancelled
}
