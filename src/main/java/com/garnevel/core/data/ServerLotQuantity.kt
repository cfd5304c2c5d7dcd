package com.garnevel.core.data

import com.garnevel.core.model.BatchStatus
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/** Server-side quantity of an inventory lot (batch). */
data class ServerLotQuantity(
    val inventoryLotId: UUID,
    val productId: UUID,
    val storeId: UUID?,
    val lotNo: String,
    val expiryDate: LocalDate?,
    val quantity: BigDecimal,
    val batchStatus: BatchStatus?
)
