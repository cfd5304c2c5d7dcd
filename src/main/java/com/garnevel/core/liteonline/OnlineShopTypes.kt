package com.garnevel.core.liteonline

import com.garnevel.core.designsystem.shoptypes.ShopTypeGroup

/** The shop's types, their groups, and the shop's country. */
data class OnlineShopTypes(
    val types: List<String>,
    val groups: Set<ShopTypeGroup>,
    val country: String? = null,
)
