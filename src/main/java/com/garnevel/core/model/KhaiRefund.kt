/*
 * Refund record with amount, reason, optional due time, status and payee details; defaults are
 * zero, empty strings and "Bank".
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime

data class KhaiRefund(
    val amount: BigDecimal = BigDecimal.ZERO,
    val reason: String = "",
    val dueBy: OffsetDateTime? = null,
    val status: String = "",
    val method: String = "Bank",
    val payeeDuitNowId: String = "",
    val payeeName: String = "",
    val shopSlipStoreId: String? = null
)
