package com.garnevel.core.stockops

import java.util.UUID

/**
 * One vendor offered or chosen during a counter sale.
 *
 * [ownerName], [phone], [regNo] and [tin] default to blank, [productCount] to 0
 * and [complianceWarnings] to an empty list.
 */
data class CounterSessionVendor(
    val businessId: UUID,
    val name: String,
    val isNewToThisShop: Boolean,
    val ownerName: String = "",
    val phone: String = "",
    val regNo: String = "",
    val tin: String = "",
    val productCount: Int = 0,
    val complianceWarnings: List<String> = emptyList(),
)
