package com.garnevel.core.data

import com.garnevel.core.model.Coupon
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.ReturnPolicy

/**
 * Where promotion catalog data comes from.
 */
interface PromotionsSyncSource {
    /** Coupons stored on the server. */
    suspend fun fetchCoupons(): List<Coupon>

    /** Loyalty programs. */
    suspend fun fetchLoyaltyPrograms(): List<LoyaltyProgram>

    /** Every governed promotion. The currently active rows are read back through
     *  [PromotionStore.active]. */
    suspend fun fetchPromotions(): List<Promotion>

    /** Return policies. */
    suspend fun fetchReturnPolicies(): List<ReturnPolicy>
}
