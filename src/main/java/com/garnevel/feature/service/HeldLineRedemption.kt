/*
 * Pairs a line with the balance and operation its redemption uses.
 */
package com.garnevel.feature.service

import java.util.UUID

data class HeldLineRedemption(
    val lineId: UUID,
    val balanceId: UUID,
    val operationId: UUID,
    val displayedExpectedUsedSessions: Int,
)
