package com.garnevel.core.litemenu

import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.isDeliveryFeeProduct

/** Shared, platform-free menu filtering logic. */
object MenuCatalog {

    /** Sellable menu products: excludes raw materials and the delivery-fee product,
     *  sorted by name. */
    fun dishes(products: List<Product>): List<Product> =
        products
            .filter { it.type != ProductType.RawMaterial && !it.isDeliveryFeeProduct() }
            .sortedBy { it.name.lowercase() }

    fun chips(dishes: List<Product>): List<MenuChip> {
        // Categories are trimmed. Blank or null ones go under a null key and are counted only by
        // the all-dishes chip.
        val grouped = dishes.groupBy { it.category?.trim()?.takeIf(String::isNotEmpty) }
        // Grouping is case-sensitive, so "Drinks" and "drinks" become separate chips.
        val rest = grouped.keys.filterNotNull().sortedBy { it.lowercase() }
            .map { MenuChip(name = it, count = grouped[it]?.size ?: 0) }
        // The all-dishes chip always comes first and counts every dish, including uncategorised
        // ones.
        return listOf(MenuChip(null, dishes.size)) + rest
    }

    /**
     * A null category or blank query matches everything. The name matches by substring, while code
     * and sku must match exactly, ignoring case.
     */
    fun filter(dishes: List<Product>, query: String, category: String?): List<Product> {
        val q = query.trim()
        return dishes.filter { p ->
            (category == null || p.category?.trim()?.equals(category, ignoreCase = true) == true) &&
                (q.isEmpty() ||
                    p.name.contains(q, ignoreCase = true) ||
                    p.code.equals(q, ignoreCase = true) ||
                    p.sku?.equals(q, ignoreCase = true) == true)
        }
    }

    /** Number of options on a dish: add-on links plus non-discontinued variances. */
    fun optionCount(p: Product): Int = p.addOns.size + p.variances.count { !it.isDiscontinued }
}
