/*
 * Immutable result record: success flag, optional session id, reference and error, plus variance
 * count and net value.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class AuditSessionResult(
    val success: Boolean,
    val auditSessionId: UUID?,
    val reference: String?,
    val variances: Int,
    val netVarianceValue: BigDecimal,
    val error: String?
)
