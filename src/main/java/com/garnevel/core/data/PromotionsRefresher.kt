package com.garnevel.core.data

import kotlin.coroutines.cancellation.CancellationException

/**
 * Pulls the promotion catalogs (coupons, loyalty, governed promotions, and return
 * policies) from the [PromotionsSyncSource] and replaces the matching local caches.
 * All-or-nothing on the coupon, loyalty and promotion *fetch*: any of those pulls that
 * throws leaves every cache untouched, so a partial sync never strands a half-fresh
 * promotion set.
 */
class PromotionsRefresher(
    private val source: PromotionsSyncSource,
    private val couponStore: CouponStore,
    private val loyaltyProgramStore: LoyaltyProgramStore,
    private val promotionStore: PromotionStore,
    private val returnPolicyStore: ReturnPolicyStore? = null,
) {
    suspend fun refresh(): PromotionsRefreshResult {
        // Each required pull returns early on failure before any cache is written, so a later
        // fetch error leaves every store untouched.
        val couponsResult = runCatching { source.fetchCoupons() }
        val coupons = couponsResult.getOrElse {
            if (it is CancellationException) throw it
            return PromotionsRefreshResult(0, 0, 0, 0, failure = it.message ?: "Coupon sync failed.")
        }
        val loyaltyResult = runCatching { source.fetchLoyaltyPrograms() }
        val loyalty = loyaltyResult.getOrElse {
            if (it is CancellationException) throw it
            return PromotionsRefreshResult(0, 0, 0, 0, failure = it.message ?: "Loyalty sync failed.")
        }
        val promotionsResult = runCatching { source.fetchPromotions() }
        val promotions = promotionsResult.getOrElse {
            if (it is CancellationException) throw it
            return PromotionsRefreshResult(0, 0, 0, 0, failure = it.message ?: "Promotion sync failed.")
        }

        // Return policies are best-effort: fetch errors are absorbed here.
        val returnPolicies = runCatching { source.fetchReturnPolicies() }.getOrElse {
            if (it is CancellationException) throw it
            emptyList()
        }

        // A coupon or loyalty cache reports what it *confirmed* it took -- a mirror left at
        // its prior state reports 0 loaded, not what the fetch returned.
        val loadedCoupons = if (couponStore.replaceAll(coupons)) coupons.size else 0
        val loadedLoyalty = if (loyaltyProgramStore.replaceAll(loyalty)) loyalty.size else 0
        // replaceAll returns a stale-row count, or -1 when that refresh failed; report what the
        // mirror took, or 0 when it kept its prior state.
        val loadedPromotions = if (promotionStore.replaceAll(promotions) >= 0) promotions.size else 0
        // An empty return-policy list, whether fetched or from a failed pull, leaves that store at
        // its prior state and reports 0.
        val loadedReturnPolicies = if (returnPolicies.isNotEmpty() && returnPolicyStore != null) {
            if (returnPolicyStore.replaceAll(returnPolicies)) returnPolicies.size else 0
        } else {
            0
        }
        // failure stays null even when a store kept its prior rows; that shows only as a 0 count.
        return PromotionsRefreshResult(
            loadedCoupons, loadedLoyalty, loadedPromotions,
            loadedReturnPolicies, failure = null,
        )
    }
}
