/*
 * Resolves which products and categories trigger a promotion rule. Non-empty trigger lists take
 * precedence over the single legacy fields, and a legacy product id hides the legacy category.
 * Both hasSelection and matches recompute these lists on every call.
 */
package com.garnevel.core.model

import java.util.UUID

/**
 * Единый source of truth: нормализует legacy trigger* поля и списки
 * triggerProductIds/triggerCategories в единый список триггер-товаров/категорий.
 */
object PromotionTriggerScope {
    fun productIds(rule: PromotionRule): List<UUID> {
        // If either list is non-empty, both results come only from the lists, so a rule with only
        // categories listed returns no products even when triggerProductId is set.
        if (hasLists(rule)) {
            return rule.triggerProductIds
                .asSequence()
                .filter { it != EMPTY_UUID }
                .distinct()
                .toList()
        }
        val legacyProductId = rule.triggerProductId
        return if (legacyProductId != null && legacyProductId != EMPTY_UUID) {
            listOf(legacyProductId)
        } else {
            emptyList()
        }
    }

    fun categories(rule: PromotionRule): List<String> {
        if (hasLists(rule)) {
            return rule.triggerCategories
                .asSequence()
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }
                .toList()
        }
        val legacyProductId = rule.triggerProductId
        // A usable legacy product id wins over the legacy category: product X plus category Drinks
        // gives an empty category list.
        if (legacyProductId != null && legacyProductId != EMPTY_UUID) {
            return emptyList()
        }
        val legacyCategory = rule.triggerCategory
        return if (!legacyCategory.isNullOrBlank()) {
            listOf(rule.triggerCategory!!)
        } else {
            emptyList()
        }
    }

    fun hasSelection(rule: PromotionRule): Boolean {
        return productIds(rule).isNotEmpty() || categories(rule).isNotEmpty()
    }

    fun matches(rule: PromotionRule, productId: UUID, category: String?): Boolean {
        if (productIds(rule).contains(productId)) return true
        // A null category becomes empty, and it never matches because blank categories were
        // filtered out.
        val normalizedCategory = category.orEmpty()
        return categories(rule).any { it.equals(normalizedCategory, ignoreCase = true) }
    }

    private fun hasLists(rule: PromotionRule): Boolean {
        return rule.triggerProductIds.isNotEmpty() || rule.triggerCategories.isNotEmpty()
    }
}
