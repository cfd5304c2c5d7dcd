package com.garnevel.feature.service

import java.math.BigDecimal
import java.util.UUID

/**
 * The previewed service-aware refund delta.
 */
data class ServiceRefundPreview(
    val refundAmount: BigDecimal = BigDecimal.ZERO,
    val sessionReturns: List<SessionReturn> = emptyList(),
    val reversals: List<EarningReversal> = emptyList(),
    val walletClosures: List<WalletClosure> = emptyList(),
    /** Ids of lines the refund leaves untouched. */
    val untouchedLineIds: List<UUID> = emptyList()
)
