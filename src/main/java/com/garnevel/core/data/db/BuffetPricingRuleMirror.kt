package com.garnevel.core.data.db

/**
 * Each rule holds exactly one package id and one guest-category id.
 */
data class BuffetPricingRuleMirror(
    val BuffetPricingRuleId: String,
    val BuffetPackageId: String,
    val BuffetGuestCategoryId: String,
    val Json: String,
)
