/*
 * An add-on's name, code, optional selling price, tax reference and per-sales-channel prices; both
 * UUIDs default to EMPTY_UUID when unset.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class AddOn(
    val addOnId: UUID = EMPTY_UUID,
    val isDiscontinued: Boolean = false,
    val name: String = "",
    val code: String = "",
    val selling: BigDecimal? = null,
    val description: String? = null,
    val taxCode: String? = null,
    val taxId: UUID = EMPTY_UUID,
    val channelPrices: List<SalesChannelPrice> = emptyList(),
)
