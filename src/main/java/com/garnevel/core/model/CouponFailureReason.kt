/*
 * Lists, as plain constants with no data or behaviour, each reason a voucher can fail to apply.
 */
package com.garnevel.core.model

/** Why a voucher did not apply. */
enum class CouponFailureReason {
    Discontinued,
    Expired,
    NotStarted,
    StoreMismatch,
    CustomerNotEligible,
    MinSpendNotMet,
    UsageLimitReached,
    NotActiveNow,
    DailyLimitReached,
    NotApplicableToCart,
    NoDiscountProduced,
    NotFound,
}
