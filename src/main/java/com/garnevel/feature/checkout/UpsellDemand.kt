package com.garnevel.feature.checkout

import com.garnevel.core.model.UpsellSuggestion

/**
 * Whether this cart triggers [suggestion] and how much.
 *
 * [triggerUnits] is the number of triggering units in the cart.
 * [suggestedUnitsInCart] is how many of the suggested product is already in
 * the cart. [selfTrigger] marks a rule where the trigger product *is* the
 * suggested product.
 */
data class UpsellDemand(
    val suggestion: UpsellSuggestion,
    val triggerUnits: Int,
    val suggestedUnitsInCart: Int,
    val selfTrigger: Boolean,
)
