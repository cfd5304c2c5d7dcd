/*
 * Records one cash drawer event immutably, keyed by identifiers for store, device, till and
 * cashier, with request time, hardware target and outcome.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Nullable fields default to null and revision to 1, so callers may omit them.
 */
data class CashDrawerEvent(
    val cashDrawerEventId: UUID,
    val accountNo: String,
    val storeId: UUID,
    val deviceId: UUID,
    val salesTillId: UUID,
    val cashierId: UUID,
    val approvedById: UUID? = null,
    val trigger: String,
    val operationId: String,
    val reasonCode: String? = null,
    val note: String? = null,
    val requestedAt: OffsetDateTime,
    val hardwareTarget: String,
    val commandAcceptedAt: OffsetDateTime? = null,
    val openedAt: OffsetDateTime? = null,
    val closedAt: OffsetDateTime? = null,
    val closureConfirmation: String? = null,
    val outcome: String,
    val error: String? = null,
    val revision: Int = 1,
    val commandOutcome: String? = null
)
