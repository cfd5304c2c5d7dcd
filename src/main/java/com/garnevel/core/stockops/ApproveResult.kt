package com.garnevel.core.stockops

import java.math.BigDecimal

/** Result of approving a draft. */
data class ApproveResult(
    val success: Boolean,
    /** Error code, when the approval failed. */
    val error: String?,
    val status: String?,
    val payableAmount: BigDecimal?,
)
