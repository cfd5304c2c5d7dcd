package com.garnevel.core.data

/**
 * Outcome of a promotions refresh: how many entries each cache took, or a [failure]
 * message when a required pull failed.
 */
data class PromotionsRefreshResult(
    val coupons: Int,
    val loyaltyPrograms: Int,
    val promotions: Int = 0,
    val returnPolicies: Int = 0,
    val failure: String? = null,
) {
    /**
     * True whenever failure is null, even if every count is 0.
     */
    val success: Boolean get() = failure == null
}
