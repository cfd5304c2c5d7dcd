/*
 * Immutable point-in-time view of a counter session: only state and update time are required, and
 * every other part defaults to null when absent.
 */
package com.garnevel.core.stockops

import java.time.Instant
import java.util.UUID

data class CounterSessionSnapshot(
    val state: CounterSessionState,
    val vendor: CounterSessionVendor? = null,
    val connectionId: UUID? = null,
    val preview: CounterSessionPreview? = null,
    val delivery: CounterSessionDelivery? = null,
    val updatedAt: Instant,
    val suggestedSupplierId: UUID? = null,
)
