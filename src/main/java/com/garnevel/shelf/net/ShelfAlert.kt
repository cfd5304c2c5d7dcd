/*
 * Holds one shelf alert as an immutable value; zone, product, task and owner may be null when
 * absent.
 */
package com.garnevel.shelf.net

import java.math.BigDecimal
import java.util.UUID

data class ShelfAlert(
    val alertId: UUID,
    val locationCode: String,
    val zone: String?,
    val productId: UUID?,
    val productName: String,
    val severity: AlertSeverity,
    val estimate: BigDecimal,
    val taskId: UUID?,
    val ownerName: String?,
    val version: Int,
)
