package com.garnevel.feature.service

import com.garnevel.core.model.EMPTY_UUID
import java.time.OffsetDateTime
import java.util.UUID

/** Input for a package session redemption write. */
data class PackageRedemptionRequest(
    val balanceId: UUID,
    /** Identity of this write operation. */
    val operationId: UUID,
    /** The `CustomerPackageBalance.usedSessions` value this write expects to advance from. */
    val expectedUsedSessions: Int,
    val customerId: UUID = EMPTY_UUID,
    val serviceProductId: UUID = EMPTY_UUID,
    val ticketId: UUID? = null,
    val lineItemId: UUID? = null,
    val receiptNo: String? = null,
    val employeeId: UUID? = null,
    val employeeName: String? = null,
    val by: String? = null,
    val occurredAt: OffsetDateTime? = null,
)
