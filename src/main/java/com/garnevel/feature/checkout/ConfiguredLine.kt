/*
 * Holds one configured order line as an immutable value: product, quantity, unit price, chosen
 * variance codes and add-on items.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.DrugCategory
import java.math.BigDecimal
import java.util.UUID

/**
 * Generated equality compares every field; trailing fields default to null, zero or empty.
 */
data class ConfiguredLine(
    val productId: UUID,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val code: String?,
    val description: String?,
    val varianceCodes: List<String>,
    val addOnItems: List<AddOnItem>,
    val productCategory: String? = null,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val kitchenType: String? = null,
    val drugCategory: DrugCategory? = null,
    val varianceIds: List<UUID> = emptyList(),
)
