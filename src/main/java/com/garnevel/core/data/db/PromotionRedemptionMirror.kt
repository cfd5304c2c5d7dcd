/*
 * Immutable value pairing a promotion redemption id with its raw JSON text.
 */
package com.garnevel.core.data.db

data class PromotionRedemptionMirror(val promotionRedemptionId: String, val json: String)
