/*
 * Enumerates four promotion stacking modes, from BestOnly through Exclusive.
 */
package com.garnevel.core.model

enum class PromotionStackingMode { BestOnly, StackAll, StackWithCoupons, Exclusive }
