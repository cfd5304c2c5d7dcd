package com.garnevel.feature.refund

/**
 * Why a refund attempt gets denied (or [None] for an approved decision).
 */
enum class RefundDenialCode {
    /**
     * refundEligibility pairs None only with an eligible decision.
     */
    None,
    NoPolicyConfigured,
    AllItemsReturned,
    OutsideReturnWindow,
    NoItemsMatchPolicy,
}
