/*
 * Holds the figures printed on a till closure report, mostly counts and amounts that default to
 * zero or empty. A few are derived on each read from the till and the payment lines rather than
 * stored.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime

data class TillClosureSummary(
    val till: SalesTill,
    val onlineOrderCash: BigDecimal = BigDecimal.ZERO,
    val store: Store? = null,
    val device: PosDevice? = null,
    val totalTransactions: Int = 0,
    val refundCount: Int = 0,
    val totalRefundAmount: BigDecimal = BigDecimal.ZERO,
    val grossSales: BigDecimal = BigDecimal.ZERO,
    val printedAt: OffsetDateTime,
    val nonGoodsSales: BigDecimal = BigDecimal.ZERO,
    val nonGoodsBreakdown: List<TillClosureNonGoodsSummary> = emptyList(),
    val paymentBreakdown: List<TillClosurePaymentSummary> = emptyList(),
    val cancelledItemCount: Int = 0,
    val cancelledItemValue: BigDecimal = BigDecimal.ZERO,
    val voidedTicketCount: Int = 0,
    val voidedTicketValue: BigDecimal = BigDecimal.ZERO,
    val cancelledCheckoutCount: Int = 0,
    val cancelledCheckoutValue: BigDecimal = BigDecimal.ZERO,
    val delayedCheckoutCount: Int = 0,
    val merchandiseCashSales: BigDecimal = BigDecimal.ZERO,
    val passThroughCashSales: BigDecimal = BigDecimal.ZERO,
    val serviceRevenueCashSales: BigDecimal = BigDecimal.ZERO,
    val passThroughBreakdown: List<TillClosurePassThroughSummary> = emptyList(),
    val drawerActivity: TillClosureDrawerSummary = TillClosureDrawerSummary()
) {
    /**
     * Adds every payment line's amount, starting from zero, so an empty breakdown gives zero.
     */
    val totalPayments: BigDecimal
        get() = paymentBreakdown.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.amount) }

    /**
     * Gross sales 500 with 40 refunded gives 460.
     */
    val netSales: BigDecimal
        get() = grossSales - totalRefundAmount

    /**
     * Null cash sales count as zero. For example, 100 start + 250 sales + 0 top-ups + 20 in − 150
     * drops − 10 out gives 210.
     */
    val expectedCash: BigDecimal
        get() = till.startingCash
            .add(till.totalCashSales ?: BigDecimal.ZERO)
            .add(till.totalTopUps)
            .add(till.totalCashIn)
            .subtract(till.totalDrops)
            .subtract(till.totalCashOut)

    /**
     * A value already set on the till takes precedence. Otherwise it is ending cash minus expected
     * cash, which is positive when the drawer holds more than expected.
     */
    val cashShortOver: BigDecimal
        get() = till.cashShortOver ?: till.endingCash.subtract(expectedCash)
}
