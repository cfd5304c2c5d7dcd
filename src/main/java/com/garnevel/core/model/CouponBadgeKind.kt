/*
 * A fixed set of four coupon badge kinds, in declaration order.
 */
package com.garnevel.core.model

enum class CouponBadgeKind { Percent, Amount, Item, Member }
