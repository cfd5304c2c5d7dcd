package com.garnevel.core.model

/** Status implied by a coupon's start/end dates. */
enum class CouponDateStatus { Active, NotStarted, Expired }
