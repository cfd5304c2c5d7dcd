/*
 * Holds one cash drawer event as an immutable record; being a data class, it gets equality,
 * hashing and copy over all twenty-two properties, so any change means building a new instance.
 */
package com.garnevel.core.data.db

/**
 * Timestamps are plain strings, and nullable ones such as openedAt or closedAt may be absent.
 */
data class CashDrawerEventMirror(
    val cashDrawerEventId: String,
    val accountNo: String,
    val storeId: String,
    val deviceId: String,
    val salesTillId: String,
    val cashierId: String,
    val approvedById: String?,
    val trigger: String,
    val operationId: String,
    val reasonCode: String?,
    val note: String?,
    val requestedAt: String,
    val hardwareTarget: String,
    val commandAcceptedAt: String?,
    val openedAt: String?,
    val closedAt: String?,
    val closureConfirmation: String?,
    val outcome: String,
    val error: String?,
    val revision: Long,
    val commandOutcome: String?,
    val uploadedRevision: Long,
)
