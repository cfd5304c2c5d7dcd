package com.garnevel.feature.checkout

import java.math.BigDecimal

/**
 * Cascada de descuentos: promoción → cupón → puntos.
 */
object DiscountCascade {

    /** Sustituye el precio unitario de las líneas que tienen un precio nuevo para su lineId. */
    fun mergePrices(
        current: List<DiscountCascadeLine>,
        prices: List<DiscountLinePrice>
    ): List<DiscountCascadeLine> {
        // With a repeated lineId the last price wins; lines without an entry keep their price.
        val map = prices.associateBy { it.lineId }
        return current.map { line ->
            val repriced = map[line.lineId]?.let { p ->
                line.copy(couponLine = line.couponLine.copy(unitPrice = p.unitPrice))
            } ?: line
            repriced
        }
    }

    /**
     * Order is promotion, then coupon, then points; each later stage sees the earlier discounts as
     * its ticketDiscount, so it works only on what remains.
     */
    fun evaluate(input: DiscountCascadeInput): DiscountCascadeResult {
        val couponLines = input.lines.map { it.couponLine }
        val manual = input.manualDiscount.max(BigDecimal.ZERO)

        val promotionOutcome = PromotionEngine.evaluate(
            promotions = input.promotions,
            lines = couponLines,
            ctx = input.context.copy(ticketDiscount = manual)
        )
        val afterPromo = promotionOutcome.discount.max(BigDecimal.ZERO)

        // A failed preview becomes null, which sets couponRemoved.
        val couponResult = input.coupon?.let { coupon ->
            CouponEngine.preview(
                coupon = coupon,
                lines = couponLines,
                ctx = input.context.copy(
                    ticketDiscount = manual + afterPromo
                )
            )
        }?.takeIf { it.success }

        val afterCoupon = couponResult?.discountAmount ?: BigDecimal.ZERO

        // Points need both requestedPoints and a program; a failed preview is dropped and sets
        // loyaltyRemoved.
        val loyaltyPreview = if (input.requestedPoints != null && input.loyaltyProgram != null) {
            LoyaltyEngine.previewRedemption(
                program = input.loyaltyProgram,
                customerBalance = input.loyaltyBalance,
                ticketTotal = loyaltyBase(
                    lines = couponLines,
                    manualDiscount = manual,
                    promotionDiscount = afterPromo,
                    couponDiscount = afterCoupon
                ),
                requestedPoints = input.requestedPoints
            )
        } else {
            null
        }.takeIf { it?.success == true }

        // Example: manual 5 + promotion 10 + coupon 3 + points 2 = 20.
        val total = manual + afterPromo + afterCoupon + (loyaltyPreview?.discountAmount ?: BigDecimal.ZERO)

        return DiscountCascadeResult(
            promotion = promotionOutcome,
            coupon = couponResult,
            loyalty = loyaltyPreview,
            couponRemoved = input.coupon != null && couponResult == null,
            loyaltyRemoved = input.requestedPoints != null && loyaltyPreview == null,
            totalDiscount = total
        )
    }

    /**
     * Example: eligible 100 − manual 5 − promotion 10 − coupon 20 = 65; never below zero.
     */
    fun loyaltyBase(
        lines: List<CouponLine>,
        manualDiscount: BigDecimal,
        promotionDiscount: BigDecimal,
        couponDiscount: BigDecimal
    ): BigDecimal =
        (eligibleBase(lines) - manualDiscount - promotionDiscount - couponDiscount)
            .max(BigDecimal.ZERO)

    /**
     * Each line is floored before summing, so a line discount above its subtotal cannot reduce
     * other lines.
     */
    private fun eligibleBase(lines: List<CouponLine>): BigDecimal =
        lines.asSequence()
            .filter(CouponLine::isPromotionEligible)
            .fold(BigDecimal.ZERO) { acc, line ->
                acc + (line.subtotalBeforeDiscount - line.lineDiscount).max(BigDecimal.ZERO)
            }
            .max(BigDecimal.ZERO)
}
