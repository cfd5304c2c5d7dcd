/*
 * Holds a product category's display and grouping fields. The derived isOtherGoods flag compares
 * costGroup with the companion constant, so a null costGroup gives false and never throws.
 */
package com.garnevel.core.model

import java.util.UUID

/**
 * Product category.
 */
data class Category(
    val categoryId: UUID,
    val name: String = "",
    val description: String? = null,
    val color: String? = null,
    val imageStoreId: String? = null,
    val iconClass: String? = null,
    val isDiscontinued: Boolean = false,
    val kitchenType: String? = null,
    val costGroup: String? = null,
) {
    /**
     * Whether this category's [costGroup] is "OtherGoods", compared case-insensitively.
     */
    val isOtherGoods: Boolean get() = costGroup.equals(COST_GROUP_OTHER_GOODS, ignoreCase = true)

    companion object {
        // A compile-time constant, inlined wherever it is referenced, including the isOtherGoods
        // comparison.
        const val COST_GROUP_OTHER_GOODS = "OtherGoods"
    }
}
