package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Approval of a making charge below the per-gram minimum, holding the original and the
 * approved charge together with the approver, the reason and the policy version.
 */
data class MakingChargeApproval(
    val approvalId: UUID,
    val approverUserId: UUID? = null,
    val approverName: String = "",
    val approverRole: String = "",
    val reasonCode: String = "",
    val reasonText: String? = null,
    val policyVersion: Int = 0,
    val minimumPerGram: BigDecimal = BigDecimal.ZERO,
    val originalMode: String = MakingChargeMode.PerGram.name,
    val originalRatePerGram: BigDecimal = BigDecimal.ZERO,
    val originalTotal: BigDecimal = BigDecimal.ZERO,
    val approvedMode: String = MakingChargeMode.PerGram.name,
    val approvedRatePerGram: BigDecimal = BigDecimal.ZERO,
    val approvedTotal: BigDecimal = BigDecimal.ZERO,
    val approvedAt: OffsetDateTime,
    val terminalId: UUID? = null,
)
