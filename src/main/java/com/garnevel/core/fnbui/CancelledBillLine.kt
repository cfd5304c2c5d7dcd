package com.garnevel.core.fnbui

import com.garnevel.core.model.CancelReasonCode
import java.math.BigDecimal
import java.util.UUID

/**
 * One line on a cancelled bill — its entry, how many were cancelled, and why. The reason code and
 * the reason text may both be absent.
 */
data class CancelledBillLine(
    val id: UUID,
    /** Null when there is no live line to reference. */
    val lineId: UUID?,
    val name: String,
    val quantity: BigDecimal,
    val reasonCode: CancelReasonCode?,
    val reason: String?,
)
