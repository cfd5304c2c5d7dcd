/*
 * Computes a preview of what one coupon would do to a cart, without changing anything. preview
 * first works out the eligible subtotal, then asks validateScope for the first failing rule,
 * narrows the lines to the coupon's scope, applies a per-line discount and then a receipt-level
 * discount on what remains. Finally it caps and rounds the total into a CouponResult. The only
 * state passed between steps is a local map of per-line discounts, which the receipt step reads to
 * avoid discounting the same amount twice.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.Coupon
import com.garnevel.core.model.CouponBadgeKind
import com.garnevel.core.model.CouponDailyLimit
import com.garnevel.core.model.CouponDateStatus
import com.garnevel.core.model.CouponFailureReason
import com.garnevel.core.model.EMPTY_UUID

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalTime

/**
 * Pure coupon preview engine.
 * Only computes a result; it has no side effects.
 */
object CouponEngine {

    /**
     * Divisor that turns a percentage such as 10 into the fraction 0.10.
     */
    private val HUNDRED = BigDecimal(100)

    /**
     * Example with no ticket discount: one line at unitPrice 20, quantity 3, a 10% product-scoped
     * coupon with both attach flags set. The line discount is 6, the receipt base is 60 - 6 = 54,
     * and the receipt discount is 5.4. The result is discountAmount 11.40 and newTotal 48.60.
     */
    fun preview(
        coupon: Coupon,
        lines: List<CouponLine>,
        ctx: CouponContext,
    ): CouponResult {
        // Computed before validation because the min-spend check and every failure result report
        // this amount.
        val subtotalEligible = receiptBaseAmount(lines, ctx.ticketDiscount)

        // 1. Global validation
        validateScope(coupon, lines, ctx, subtotalEligible)?.let { failure -> return failure }

        // Coupons scoped to products or categories need at least one matching line.
        val scopedItems = eligibleItems(coupon, lines)
        val hasProductScope = coupon.products.isNotEmpty() || coupon.productCategories.isNotEmpty()
        if (hasProductScope && scopedItems.isEmpty()) {
            return failed(coupon, subtotalEligible, CouponFailureReason.NotApplicableToCart)
        }

        val applyAttachToProduct = coupon.attachToProduct
        // The receipt tier runs when explicitly flagged or whenever product attachment is off, so
        // a coupon with neither flag still discounts the receipt. With both flags set, the two
        // tiers stack.
        val applyAttachToReceipt = coupon.attachToReceipt || !coupon.attachToProduct

        var totalDiscount = BigDecimal.ZERO
        // Track discounts per line so receipt tier can account for per-line discounts
        val lineDiscounts = HashMap<CouponLine, BigDecimal>()

        if (applyAttachToProduct) {
            for (line in scopedItems) {
                // A positive maxProductQuantity caps each line separately; for example, quantity 5
                // with cap 2 discounts 2 units. A null or non-positive cap means every unit
                // counts.
                val qty = coupon.maxProductQuantity
                    ?.takeIf { it > BigDecimal.ZERO }
                    ?.let { cap -> line.quantity.min(cap) }
                    ?: line.quantity
                // Works from unitPrice times the capped quantity, so any existing line discount is
                // not deducted from this base.
                val lineDisc = lineDiscount(line.unitPrice, qty, coupon.percentage, coupon.value)
                if (lineDisc > BigDecimal.ZERO) {
                    lineDiscounts[line] = lineDisc
                    totalDiscount = totalDiscount.add(lineDisc)
                }
            }
        }

        if (applyAttachToReceipt) {
            // With a product scope, the base is the sum of the scoped lines, each net of its
            // existing line discount and of this coupon's product discount and floored at zero.
            // This branch does not take out the ticket discount. Without a scope, the eligible
            // subtotal, which already excludes the ticket discount, is reduced by the product
            // discounts.
            val receiptBase = if (hasProductScope) {
                scopedItems.fold(BigDecimal.ZERO) { acc, line ->
                    // Subtract already-applied product discount from receipt base
                    val alreadyDiscounted = line.subtotalBeforeDiscount.subtract(line.lineDiscount)
                    val thisDiscount = lineDiscounts[line] ?: BigDecimal.ZERO
                    val received = alreadyDiscounted.subtract(thisDiscount)
                    acc.add(received.max(BigDecimal.ZERO))
                }
            } else {
                subtotalEligible.subtract(totalDiscount).max(BigDecimal.ZERO)
            }
            totalDiscount = totalDiscount.add(
                receiptDiscount(receiptBase, coupon.percentage, coupon.value),
            )
        }

        // Reached, for example, when the coupon has neither a positive percentage nor a positive
        // value.
        if (totalDiscount <= BigDecimal.ZERO) {
            return failed(coupon, subtotalEligible, CouponFailureReason.NoDiscountProduced)
        }

        // The cap comes before rounding to cents. For example, a fixed 50 on an eligible subtotal
        // of 30 gives 30.00 and a new total of 0.
        val discountApplied = totalDiscount.min(subtotalEligible).setScale(2, RoundingMode.HALF_UP)
        val newSubtotal = subtotalEligible.subtract(discountApplied).max(BigDecimal.ZERO)

        return CouponResult(
            success = true,
            reason = null,
            discountAmount = discountApplied,
            subtotal = subtotalEligible,
            newTotal = newSubtotal,
            requiredAmount = null,
            shortfall = null,
            badge = badgeKind(coupon),
            couponId = coupon.couponId,
        )
    }

    /**
     * Eligible subtotal = sum of promotion-eligible line subtotals
     * minus per-line discounts minus cart-level ticket discount.
     */
    private fun receiptBaseAmount(
        lines: List<CouponLine>,
        ticketDiscount: BigDecimal,
    ): BigDecimal {
        // Lines that are not promotion-eligible are left out entirely. Example: eligible lines of
        // 40 and 25, with 5 of line discounts and a ticket discount of 10, give 50; a negative
        // result floors to zero.
        val eligible = lines.filter { it.isPromotionEligible }
        val grossEligible = eligible.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.subtotalBeforeDiscount) }
        val alreadyDiscounted = eligible.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.lineDiscount) }
        return grossEligible
            .subtract(alreadyDiscounted)
            .subtract(ticketDiscount)
            .max(BigDecimal.ZERO)
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so the order decides which
     * reason is reported when several apply. A null result means every check passed.
     */
    private fun validateScope(
        coupon: Coupon,
        lines: List<CouponLine>,
        ctx: CouponContext,
        subtotal: BigDecimal,
    ): CouponResult? {
        if (coupon.isDiscontinued) {
            return failed(coupon, subtotal, CouponFailureReason.Discontinued)
        }

        when (coupon.dateStatus(ctx.businessDate)) {
            CouponDateStatus.Expired -> return failed(coupon, subtotal, CouponFailureReason.Expired)
            CouponDateStatus.NotStarted -> return failed(coupon, subtotal, CouponFailureReason.NotStarted)
            CouponDateStatus.Active -> Unit
        }

        if (!storeMatched(ctx.storeId, coupon.stores)) {
            return failed(coupon, subtotal, CouponFailureReason.StoreMismatch)
        }

        if (!customerMatched(ctx, coupon)) {
            return failed(coupon, subtotal, CouponFailureReason.CustomerNotEligible)
        }

        // A null or non-positive minimum is ignored. For example, a minimum of 100 against a
        // subtotal of 72.50 fails with shortfall 27.50.
        coupon.minReceiptAmount?.takeIf { it > BigDecimal.ZERO }?.let { minReceipt ->
            if (subtotal < minReceipt) {
                return CouponResult(
                    success = false,
                    reason = CouponFailureReason.MinSpendNotMet,
                    discountAmount = BigDecimal.ZERO,
                    subtotal = subtotal,
                    newTotal = subtotal,
                    requiredAmount = minReceipt,
                    shortfall = minReceipt.subtract(subtotal).max(BigDecimal.ZERO),
                    badge = badgeKind(coupon),
                    couponId = coupon.couponId,
                )
            }
        }

        // The limit is reached once usage equals it: with limit 3, the third prior use blocks the
        // coupon.
        coupon.maxUsageLimit?.takeIf { it > 0 }?.let { limit ->
            if (ctx.usageCount >= limit) {
                return failed(coupon, subtotal, CouponFailureReason.UsageLimitReached)
            }
        }

        // The coupon is usable only while at least one daily-limit window matches the current day
        // and time.
        if (coupon.couponDailyLimits.isNotEmpty()) {
            val activeLimits = coupon.couponDailyLimits.filter { limit ->
                dayAndTimeMatched(limit, ctx.businessDate, ctx.businessTime)
            }
            if (activeLimits.isEmpty()) {
                return failed(coupon, subtotal, CouponFailureReason.NotActiveNow)
            }
            val matchedCaps = activeLimits.mapNotNull { it.maxCount?.takeIf { cap -> cap > 0 } }
            // Counts are checked only when every active window has a positive cap; one uncapped
            // window means no daily block. Blocking needs usage at or above all caps, so for caps
            // 2 and 5, a daily usage of 3 passes.
            if (matchedCaps.size == activeLimits.size && matchedCaps.isNotEmpty()) {
                val blocked = matchedCaps.all { cap -> ctx.dailyUsageCount >= cap }
                if (blocked) {
                    return failed(coupon, subtotal, CouponFailureReason.DailyLimitReached)
                }
            }
        }

        return null
    }

    /**
     * Without product or category scope, every promotion-eligible line qualifies. Otherwise a line
     * qualifies by product id or by category, compared trimmed and case-insensitively, and blank
     * coupon categories are dropped.
     */
    private fun eligibleItems(coupon: Coupon, lines: List<CouponLine>): List<CouponLine> {
        val promotionEligible = lines.filter { it.isPromotionEligible }
        if (coupon.products.isEmpty() && coupon.productCategories.isEmpty()) {
            return promotionEligible
        }
        val productSet = coupon.products.toHashSet()
        val categorySet = coupon.productCategories.filter { it.isNotBlank() }.map { it.trim().lowercase() }.toHashSet()
        return promotionEligible.filter { line ->
            line.productId in productSet ||
                (line.category?.trim()?.lowercase()?.let { it in categorySet } == true)
        }
    }

    private fun lineDiscount(
        unitPrice: BigDecimal,
        quantity: BigDecimal,
        percentage: BigDecimal?,
        value: BigDecimal?,
    ): BigDecimal {
        // A zero or negative quantity, for example after a zero cap, gives no discount.
        if (quantity <= BigDecimal.ZERO) return BigDecimal.ZERO
        val lineSubtotal = unitPrice.multiply(quantity)
        if (lineSubtotal <= BigDecimal.ZERO) return BigDecimal.ZERO

        // The percentage takes precedence over the value, and the value is applied per unit. For
        // example, unit 4, quantity 3, value 5 gives a raw 15, which is clamped to the line
        // subtotal of 12.
        val raw = when {
            percentage != null && percentage > BigDecimal.ZERO ->
                lineSubtotal
                    .multiply(percentage)
                    .divide(HUNDRED, 6, RoundingMode.HALF_UP)
            value != null && value > BigDecimal.ZERO -> value.multiply(quantity)
            else -> BigDecimal.ZERO
        }
        return raw.min(lineSubtotal).max(BigDecimal.ZERO)
    }

    private fun receiptDiscount(
        base: BigDecimal,
        percentage: BigDecimal?,
        value: BigDecimal?,
    ): BigDecimal {
        // Unlike lineDiscount, a fixed value is applied once, not per unit. For example, a base of
        // 54 at 10% gives 5.400000; any result is clamped to the base.
        if (base <= BigDecimal.ZERO) return BigDecimal.ZERO
        val raw = when {
            percentage != null && percentage > BigDecimal.ZERO ->
                base
                    .multiply(percentage)
                    .divide(HUNDRED, 6, RoundingMode.HALF_UP)
            value != null && value > BigDecimal.ZERO -> value
            else -> BigDecimal.ZERO
        }
        return raw.min(base).max(BigDecimal.ZERO)
    }

    private fun storeMatched(storeId: java.util.UUID?, stores: List<java.util.UUID>): Boolean {
        // An empty list means every store. A null or EMPTY_UUID store never matches a restricted
        // list.
        if (stores.isEmpty()) return true
        val sid = storeId ?: return false
        if (sid == EMPTY_UUID) return false
        return sid in stores
    }

    private fun customerMatched(ctx: CouponContext, coupon: Coupon): Boolean {
        // Each non-empty restriction must match on its own, so a coupon limited by both customers
        // and tiers needs both. Missing or blank context values fail.
        if (coupon.customers.isNotEmpty()) {
            val cid = ctx.customerId ?: return false
            if (cid == EMPTY_UUID || cid !in coupon.customers) return false
        }
        if (coupon.customerTiers.isNotEmpty()) {
            val tier = ctx.customerTier?.takeIf { it.isNotBlank() } ?: return false
            if (coupon.customerTiers.none { it.equals(tier, ignoreCase = true) }) return false
        }
        if (coupon.customerCategories.isNotEmpty()) {
            val category = ctx.customerCategory?.takeIf { it.isNotBlank() } ?: return false
            if (coupon.customerCategories.none { it.equals(category, ignoreCase = true) }) return false
        }
        return true
    }

    private fun dayAndTimeMatched(limit: CouponDailyLimit, date: java.time.LocalDate, time: LocalTime): Boolean {
        // An empty days set allows every weekday; the time window still applies.
        if (limit.days.isNotEmpty() && date.dayOfWeek !in limit.days) return false
        return timeMatched(limit.timeStarts, limit.timeEnds, time)
    }

    // A start after the end means the window wraps past midnight.
    private fun timeMatched(start: LocalTime?, end: LocalTime?, time: LocalTime): Boolean {
        if (start == null && end == null) return true
        if (start != null && end != null) {
            // Both ends are inclusive. For a window of 22:00 to 02:00, 23:30 passes the first
            // test, 01:00 passes the second, and 12:00 fails both.
            return if (start.isAfter(end)) {
                !time.isBefore(start) || !time.isAfter(end)
            } else {
                !time.isBefore(start) && !time.isAfter(end)
            }
        }
        // With only one bound set, the window is open on the other side.
        if (start != null) return !time.isBefore(start)
        // Safe to assert here, since the both-null case and the start-only case have already
        // returned.
        return !time.isAfter(end!!)
    }

    /**
     * Priority runs percent, then any customer restriction, then product scope with product
     * attachment, then amount. A percentage coupon limited to members is still badged Percent.
     */
    private fun badgeKind(coupon: Coupon): CouponBadgeKind {
        val percentage = coupon.percentage ?: BigDecimal.ZERO
        if (percentage > BigDecimal.ZERO) return CouponBadgeKind.Percent
        if (coupon.customerTiers.isNotEmpty() || coupon.customers.isNotEmpty() || coupon.customerCategories.isNotEmpty()) {
            return CouponBadgeKind.Member
        }
        if (coupon.products.isNotEmpty() || coupon.productCategories.isNotEmpty()) {
            if (coupon.attachToProduct) return CouponBadgeKind.Item
        }
        return CouponBadgeKind.Amount
    }

    /**
     * Shared by every failure except min-spend, which builds its own result to fill in the
     * required amount and shortfall.
     */
    private fun failed(coupon: Coupon, subtotal: BigDecimal, reason: CouponFailureReason): CouponResult =
        CouponResult(
            success = false,
            reason = reason,
            discountAmount = BigDecimal.ZERO,
            subtotal = subtotal,
            newTotal = subtotal,
            requiredAmount = null,
            shortfall = null,
            badge = badgeKind(coupon),
            couponId = coupon.couponId,
        )
}
