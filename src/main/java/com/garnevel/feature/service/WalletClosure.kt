/*
 * Groups a line item, a balance, the sessions removed and an amount.
 */
package com.garnevel.feature.service

import java.math.BigDecimal
import java.util.UUID

data class WalletClosure(
    val lineItemId: UUID,
    val balanceId: UUID,
    val sessionsRemoved: Int,
    val amount: BigDecimal,
)
