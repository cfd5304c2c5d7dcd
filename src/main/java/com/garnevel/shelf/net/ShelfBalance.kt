package com.garnevel.shelf.net

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Quantities are BigDecimal, so the generated equals compares scale too: an estimate of 1.0 and
 * one of 1.00 make two balances unequal. Fields after severity have defaults, so callers may omit
 * them.
 */
data class ShelfBalance(
    val placementId: UUID?, val locationCode: String,
    val fixtureLabel: String, val zone: String?, val storage: Storage,
    val productId: UUID?, val productName: String, val productCode: String,
    val capacity: Int, val target: Int, val lowAt: Int,
    val estimate: BigDecimal, val confidence: Confidence,
    val lastCountQty: BigDecimal?, val lastCountAt: OffsetDateTime?,
    val sourceAvailable: BigDecimal, val inbound: BigDecimal,
    val ownerName: String?,
    val severity: AlertSeverity?,
    // Разбивка стеллажа; у полей есть значения по умолчанию.
    // shelfLevel — ярус полки; compartment — отсек;
    // widthCm — фасадная ширина слота; imageStoreId — идентификатор фото;
    // isDiscontinued — товар выведен из ассортимента.
    val shelfLevel: Int = 0, val compartment: Int = 0,
    val widthCm: BigDecimal = BigDecimal.ZERO,
    val imageStoreId: String? = null,
    val isDiscontinued: Boolean = false,
    // Имя автора последнего пересчёта.
    val lastCountBy: String? = null,
    val category: String? = null,
)
