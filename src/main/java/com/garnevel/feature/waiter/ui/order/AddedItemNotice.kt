package com.garnevel.feature.waiter.ui.order

import java.math.BigDecimal
import java.util.UUID

/** One line as it was just added. */
data class AddedItemNotice(
    val lineId: UUID,
    val name: String,
    val plate: Int,
    val subtotal: BigDecimal,
)
