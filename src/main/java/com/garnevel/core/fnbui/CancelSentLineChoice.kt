package com.garnevel.core.fnbui

import com.garnevel.core.model.CancelReasonCode
import java.math.BigDecimal

/**
 * One paired input — the cancelled [quantity] of a sent line plus its [reason] and an optional
 * [note]. They are kept as one pair by construction, so a quantity can never travel without its
 * reason and vice-versa.
 */
data class CancelSentLineChoice(
    val quantity: BigDecimal,
    val reason: CancelReasonCode,
    val note: String?,
)
