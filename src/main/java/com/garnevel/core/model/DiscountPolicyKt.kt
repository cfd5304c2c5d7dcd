@file:JvmName("DiscountPolicyKt")

package com.garnevel.core.model

/**
 * The [DiscountPolicy] of this cashier. Non-positive limits and a blank discount name count as absent.
 */
fun Employee.discountPolicy(): DiscountPolicy = DiscountPolicy(
    maxAmount = discountLimit?.takeIf { it.signum() > 0 },
    maxPercentage = maxDiscountPercentage?.takeIf { it.signum() > 0 },
    periodCount = discountPeriodCount,
    periodUnit = discountPeriodUnit,
    name = discountName?.trim()?.takeIf(String::isNotEmpty),
)
