package com.garnevel.core.stockops

import java.util.UUID

/** The server's answer for one receipt line: the product it landed on and its stock movement. */
data class ConnectedReceiptLineResultDto(
    val deliveryLineId: UUID,
    val productId: UUID?,
    val stockMovementId: UUID?,
)
