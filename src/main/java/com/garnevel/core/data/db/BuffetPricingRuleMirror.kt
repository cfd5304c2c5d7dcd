/*
 * Holds one pricing rule that pairs a buffet package id with a guest category id, plus a JSON
 * payload.
 */
package com.garnevel.core.data.db

data class BuffetPricingRuleMirror(
    val buffetPricingRuleId: String,
    val buffetPackageId: String,
    val buffetGuestCategoryId: String,
    val json: String,
)
