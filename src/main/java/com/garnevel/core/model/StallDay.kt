package com.garnevel.core.model

import java.math.BigDecimal
import java.math.MathContext
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/// One stall day — a day trader's daily sheet.
///
/// Holds the day's items, expenses, events, the delivery orders stamped to
/// the day, opening/closing cash and payments, along with the running money
/// totals (`cash_total` / `qr_total` / `expected_revenue`) and the counted
/// closing cash (`cashCounted`).
data class StallDay(
    val stallDayId: UUID,
    val storeId: UUID = EMPTY_UUID,
    val date: LocalDate,
    val status: StallDayStatus = StallDayStatus.Open,
    val cashTotal: BigDecimal = BigDecimal.ZERO,
    val qrTotal: BigDecimal = BigDecimal.ZERO,
    /// App-recorded revenue for the day.
    val expectedRevenue: BigDecimal = BigDecimal.ZERO,
    val wasteValue: BigDecimal = BigDecimal.ZERO,
    val locationName: String? = null,
    val openedAt: OffsetDateTime? = null,
    val closedAt: OffsetDateTime? = null,
    val notes: String? = null,
    val items: List<StallDayItem> = emptyList(),
    val expenses: List<StallDayExpense> = emptyList(),
    val events: List<StallDayEvent> = emptyList(),
    /// IDs of the delivery orders stamped to this day.
    val orderRequestIds: List<UUID> = emptyList(),
    val deliveryOrdersTotal: BigDecimal = BigDecimal.ZERO,
    val openingCash: BigDecimal = BigDecimal.ZERO,
    val openingCashCounts: List<CashDenomination> = emptyList(),
    val cashCounted: BigDecimal? = null,
    val closingCashCounts: List<CashDenomination> = emptyList(),
    val payments: List<StallDayPayment> = emptyList(),
    val cashDifferenceReason: String? = null,
    val reviewStatus: StallReviewStatus = StallReviewStatus.None,
    val reviewedBy: String? = null,
    val reviewedAt: OffsetDateTime? = null,
    val reviewNote: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {
    /// Cash + QR actually collected.
    val totalCollected: BigDecimal get() = cashTotal.add(qrTotal)
    /// Collected money vs app-recorded revenue.
    val variance: BigDecimal get() = totalCollected.subtract(expectedRevenue)
    // An empty expense list gives zero.
    val totalExpenses: BigDecimal
        get() = expenses.fold(BigDecimal.ZERO) { acc, e -> acc.add(e.amount) }
    /// COGS across the day's items.
    val foodCost: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.costOfGoods) }
    // Summed from each item's own grossProfit, not derived from sales or foodCost.
    val grossProfit: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.grossProfit) }
    /// Money in = cash/QR collected + delivery orders stamped to the day.
    val sales: BigDecimal get() = totalCollected.add(deliveryOrdersTotal)
    /// Net = sales − food cost − expenses.
    val netProfit: BigDecimal get() = sales.subtract(foodCost).subtract(totalExpenses)
    /// Cost of unsold, non-consignment stock (waste + own-use) — feeds Cash profit.
    val lossCost: BigDecimal
        get() {
            var total = BigDecimal.ZERO
            for (it in items) {
                // Consignment stock is skipped, so only the stall's own unsold stock counts as a
                // loss.
                if (it.isConsignment) continue
                val units = it.wasteQuantity.add(it.ownUseQuantity)
                // Example: waste 2 plus own-use 1 at cost price 3.50 adds 10.50.
                total = total.add(units.multiply(it.costPrice))
            }
            return total
        }
    /// Cash profit = sales − COGS − unsold stock − expenses.
    val cashProfit: BigDecimal
        get() = sales.subtract(foodCost).subtract(lossCost).subtract(totalExpenses)
    /// A closing drawer count was entered.
    val hasCashCount: Boolean get() = cashCounted != null
    /// What should be in the till: opening cash + expected revenue not taken
    /// by QR − expenses.
    val expectedCashInDrawer: BigDecimal
        get() = openingCash.add(expectedRevenue.subtract(qrTotal)).subtract(totalExpenses)
    /// Counted cash drawer vs expected.
    val cashDifference: BigDecimal
        get() = cashCounted?.subtract(expectedCashInDrawer) ?: BigDecimal.ZERO
    /// True when any item is traded made-to-order — gates the extra bulk cost.
    val hasMadeToOrder: Boolean get() = items.any { it.isMadeToOrder }
    /// Units of `bulk` the made-to-order items should have used, per their recipes.
    fun expectedUsage(bulk: StallDayItem): BigDecimal {
        // Only bulk items have an expected usage; any other item yields zero.
        if (!bulk.isBulk) return BigDecimal.ZERO
        // A zero or negative portionsPerUnit falls back to 1, so the divide never hits zero or
        // flips sign.
        val per =
            if (bulk.portionsPerUnit.signum() > 0) bulk.portionsPerUnit else BigDecimal.ONE
        var plates = BigDecimal.ZERO
        for (it in items.filter { it.isMadeToOrder }) {
            // Each matching recipe line adds on its own, so duplicate lines for one component are
            // summed.
            for (line in it.recipe.filter { it.componentProductId == bulk.productId }) {
                plates = plates.add(it.platesSold.multiply(line.portions))
            }
        }
        // DECIMAL64 keeps a non-terminating quotient such as 10 ÷ 3 from throwing
        // ArithmeticException. Example: 3 plates sold × 2 portions = 6 portions; at 4 portions per
        // unit that is 1.5 units.
        return plates.divide(per, MathContext.DECIMAL64)
    }
    /// Used-for-plates beyond expected (the "extra" recipe gap).
    fun usageGap(bulk: StallDayItem): BigDecimal =
        if (bulk.isBulk) bulk.usedForPlates.subtract(expectedUsage(bulk)) else BigDecimal.ZERO
    /// Cost of bulk usage beyond the recipes (recipe gap × cost price,
    /// counting only a positive gap).
    val extraBulkCost: BigDecimal
        get() {
            // With no made-to-order items this is zero, even when bulk items show a usage gap.
            if (!hasMadeToOrder) return BigDecimal.ZERO
            var total = BigDecimal.ZERO
            for (it in items.filter { it.isBulk }) {
                // A negative gap (less used than the recipes expect) counts as zero, so it never
                // lowers the total.
                val gap = usageGap(it).max(BigDecimal.ZERO)
                total = total.add(gap.multiply(it.costPrice))
            }
            return total
        }
}
