/*
 * One menu product, with an exact BigDecimal price, a nullable group and image URL, and
 * availability flags.
 */
package com.garnevel.core.liteonline

import java.math.BigDecimal

data class MenuItem(
    val productId: String,
    val name: String,
    val price: BigDecimal,
    val group: String?,
    val online: Boolean,
    val soldOutToday: Boolean,
    val restricted: Boolean,
    val imageUrl: String?,
)
