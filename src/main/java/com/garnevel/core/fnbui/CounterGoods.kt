package com.garnevel.core.fnbui

import com.garnevel.core.model.Category
import com.garnevel.core.model.Product
import java.util.HashSet
import java.util.UUID

/**
 * Which products the other-goods keypad serves: those whose category is flagged other-goods
 * and which do NOT route to a kitchen.
 */
object CounterGoods {

    /** The names (case/whitespace-folded) of the categories flagged other-goods. Membership joins on
     *  the name folded to trim+lowercase. */
    fun otherGoodsCategoryNames(categories: List<Category>): Set<String> =
        categories.filter { it.isOtherGoods && it.name.isNotBlank() }
            .mapTo(HashSet()) { fold(it.name) }

    /** True when [product] belongs in the keypad: its category is an other-goods category AND it is
     *  not a kitchen item (no kitchen routing). */
    fun isCounterGoods(product: Product, otherGoodsCategories: Set<String>): Boolean {
        // Kitchen routing is checked first, so any non-blank kitchen type excludes the product
        // even when its category is other-goods.
        if (!product.kitchenType.isNullOrBlank()) return false
        // A null or blank category never matches, even if a blank name were in the set.
        val category = product.category?.takeIf { it.isNotBlank() } ?: return false
        // Folded the same way as the set, so " Drinks " matches "drinks".
        return fold(category) in otherGoodsCategories
    }

    /** The ids of the products the keypad may ring. */
    fun productIds(products: List<Product>, categories: List<Category>): Set<UUID> {
        val categoryNames = otherGoodsCategoryNames(categories)
        // No flagged category means no product can match, so the product scan is skipped.
        if (categoryNames.isEmpty()) return emptySet()
        return products.filter { isCounterGoods(it, categoryNames) }.mapTo(HashSet()) { it.productId }
    }

    /**
     * Both the set and each lookup go through this; changing it on one side only breaks
     * membership.
     */
    private fun fold(name: String): String = name.trim().lowercase()
}
