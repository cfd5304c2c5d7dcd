/*
 * Builds a till-closure summary from one till's payments, receipts, line items, cash movements,
 * returns, cancellation logs, products and drawer events. `create` first nets payments and line
 * items for returns and voids, then recomputes the till's cash totals. It then hands the netted
 * data to private aggregators for cancellations, non-goods sales and accounting. The accounting
 * step splits each receipt's cash payments across accounting classes and pass-through products in
 * proportion to net line value. Net values come from shared helpers that subtract returned
 * quantities, keyed by line item id, from each line's quantity and subtotal. The object holds only
 * constants, so each call works purely on its arguments.
 */
package com.garnevel.feature.till

import com.garnevel.core.model.CancellationLog
import com.garnevel.core.model.CashDrawerEvent
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PassThroughKind
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductAccountingClass
import com.garnevel.core.model.ProductAccountingClassifier
import com.garnevel.core.model.ProductAccountingSnapshot
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.TillClosureDrawerSummary
import com.garnevel.core.model.TillClosureNonGoodsSummary
import com.garnevel.core.model.TillClosurePassThroughReceipt
import com.garnevel.core.model.TillClosurePassThroughSummary
import com.garnevel.core.model.TillClosureSummary
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID

object TillClosureSummaryFactory {

    /**
     * Every optional list defaults to empty, and app-order cash is reported only when
     * `appOrderCashIncluded` is true. The result combines recomputed till totals with receipt
     * counts, return and void amounts, sales totals, cancellation figures, non-goods and
     * pass-through breakdowns, and the drawer summary.
     */
    fun create(
        till: SalesTill,
        payments: List<Payment>,
        paymentTypes: List<PaymentType>,
        receipts: List<Receipt>,
        lineItems: List<LineItem>,
        cashMovements: List<CashMovement>,
        printedAt: OffsetDateTime,
        store: Store? = null,
        device: PosDevice? = null,
        returnedReceipts: List<ReturnedReceipt> = emptyList(),
        cancellationLogs: List<CancellationLog> = emptyList(),
        products: List<Product> = emptyList(),
        drawerEvents: List<CashDrawerEvent> = emptyList(),
        appOrderCashIncluded: Boolean = false
    ): TillClosureSummary {
        // Receipt ids that already have a ReturnedReceipt record. EMPTY_UUID is left out, so
        // records without a receipt id never suppress a void below.
        val returnedReceiptIds = returnedReceipts
            .filter { it.receiptId != EMPTY_UUID }
            .map { it.receiptId }
            .toHashSet()
        val effectivePayments = TillPaymentTotals.netPaymentsOf(payments, returnedReceipts)
        // Void lines are dropped from every sales, non-goods and accounting figure. They reappear
        // only in the return amount, through `voidedLineItems`.
        val effectiveLineItems = lineItems.filter { it.status != TicketStatus.Void }
        // Void lines whose receipt already has a ReturnedReceipt are excluded, because the return
        // record's amount covers them. Void lines with no receipt id are always kept.
        val voidedLineItems = lineItems.filter {
            it.status == TicketStatus.Void &&
                (it.receiptId == EMPTY_UUID || !returnedReceiptIds.contains(it.receiptId))
        }
        // When payment types share an id, the first one in the list wins.
        val paymentTypeLookup = paymentTypes.groupBy { it.paymentTypeId }.mapValues { it.value.first() }
        val cashPayments = effectivePayments.filter { payment ->
            isCashPayment(payment, paymentTypeLookup)
        }
        // An empty cash list gives zero.
        val cashTotal = cashPayments.fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }
        val canonicalCashTotal = cashTotal
        // Each movement total sums every movement of that type, whatever its category, so
        // app-order CashIn movements also count in totalCashIn.
        val updatedTill = till.copy(
            totalCashSales = canonicalCashTotal,
            totalDrops = cashMovements.filter { it.type == CashMovementType.Drop }.fold(BigDecimal.ZERO) { acc, m -> acc + m.amount },
            totalTopUps = cashMovements.filter { it.type == CashMovementType.TopUp }.fold(BigDecimal.ZERO) { acc, m -> acc + m.amount },
            totalCashIn = cashMovements.filter { it.type == CashMovementType.CashIn }.fold(BigDecimal.ZERO) { acc, m -> acc + m.amount },
            totalCashOut = cashMovements.filter { it.type == CashMovementType.CashOut }.fold(BigDecimal.ZERO) { acc, m -> acc + m.amount }
        )
        val paymentBreakdown = TillPaymentTotals.breakdownOf(effectivePayments, paymentTypeLookup)
        // Void receipts count toward the return/void breakdown alongside
        // ReturnedReceipt records, while voids that have a ReturnedReceipt
        // are not counted twice.
        val voidReceiptCount = receipts.count {
            // Counts void receipts for the return/void figure unless a ReturnedReceipt already
            // covers them. This uses the same rule as `voidedLineItems`.
            it.status == ReceiptStatus.Void &&
                (it.receiptId == EMPTY_UUID || !returnedReceiptIds.contains(it.receiptId))
        }
        val nonVoidReceipts = receipts.filter { it.status != ReceiptStatus.Void }
        val receiptGrossTotal = nonVoidReceipts.fold(BigDecimal.ZERO) { acc, r -> acc + r.totalAfterTax }
        // Falls back to the sum of non-void line subtotals whenever the receipt totals net to
        // exactly zero. For example, no receipts, or receipts of 50 and -50, make the line items
        // the source of total sales.
        val totalSales = receiptGrossTotal.takeIf { it.signum() != 0 }
            ?: effectiveLineItems.fold(BigDecimal.ZERO) { acc, l -> acc + l.subTotalAfterTax }
        val cancellationTotals = aggregateCancellationLogs(cancellationLogs)
        val returnedQuantitiesByLineItemId = returnedQuantityByLineItem(returnedReceipts)
        val (nonConsumableTotal, nonConsumableBreakdown) = aggregateNonGoods(
            effectiveLineItems,
            products,
            returnedQuantitiesByLineItemId
        )
        val accounting = aggregateAccounting(
            effectiveLineItems,
            products,
            effectivePayments,
            paymentTypeLookup,
            returnedQuantitiesByLineItemId
        )
        // App-order cash taken in as CashIn movements; reported only when the
        // caller asks for it.
        val appOrderCashTotal = if (appOrderCashIncluded) {
            // Category matching ignores case, so "apporder cash" variants spelled with different
            // letter case all match.
            cashMovements
                .filter {
                    it.type == CashMovementType.CashIn &&
                        it.category.equals("AppOrderCash", ignoreCase = true)
                }
                .fold(BigDecimal.ZERO) { acc, movement -> acc + movement.amount }
        } else {
            BigDecimal.ZERO
        }

        // Drawer events from other tills are discarded before the summary is built.
        val drawerCount = TillClosureDrawerSummary.from(
            drawerEvents.filter { it.salesTillId == till.salesTillId }
        )

        // Arguments are positional, so their order must track TillClosureSummary's constructor
        // parameters exactly. The return count adds ReturnedReceipt records to uncovered void
        // receipts. The return amount adds returned item amounts to the subtotals of uncovered
        // void lines.
        return TillClosureSummary(
            updatedTill,
            appOrderCashTotal,
            store,
            device,
            nonVoidReceipts.size,
            returnedReceipts.size + voidReceiptCount,
            returnedReceipts.fold(BigDecimal.ZERO) { acc, receipt ->
                acc + receipt.returnedItemsAmount
            } + voidedLineItems.fold(BigDecimal.ZERO) { acc, item ->
                acc + item.subTotalAfterTax
            },
            totalSales,
            printedAt,
            nonConsumableTotal,
            nonConsumableBreakdown,
            paymentBreakdown,
            cancellationTotals.cancelledItemCount,
            cancellationTotals.cancelledItemValue,
            cancellationTotals.voidedTicketCount,
            cancellationTotals.voidedTicketValue,
            cancellationTotals.cancelledCheckoutCount,
            cancellationTotals.cancelledCheckoutValue,
            cancellationTotals.delayedCheckoutCount,
            accounting.merchandiseCash,
            accounting.passThroughCash,
            accounting.serviceCash,
            accounting.breakdown,
            drawerCount
        )
    }

    /**
     * An explicit amount wins. Otherwise quantity times unit price is used, with nulls as zero.
     * For example, amount null, quantity 2 and unit price 3.50 give 7.00.
     */
    private fun cancellationAmount(log: CancellationLog): BigDecimal =
        log.amount ?: (log.quantity.orZero() * log.unitPrice.orZero())

    private fun BigDecimal?.orZero(): BigDecimal = this ?: BigDecimal.ZERO

    /**
     * Sums returned quantities per line item across all returned receipts, so returns of 1 and 2
     * on the same line give 3. Items without a line item id are ignored.
     */
    private fun returnedQuantityByLineItem(
        returnedReceipts: List<ReturnedReceipt>
    ): Map<UUID, BigDecimal> = returnedReceipts
        .flatMap { it.returnedItems }
        .filter { it.lineItemId != EMPTY_UUID }
        .groupBy { it.lineItemId }
        .mapValues { (_, refundedItems) ->
            refundedItems.fold(BigDecimal.ZERO) { acc, item -> acc + item.returnedQuantity }
        }

    private fun returnedOf(
        returnedQuantities: Map<UUID, BigDecimal>,
        item: LineItem
    ): BigDecimal = returnedQuantities[item.lineItemId] ?: BigDecimal.ZERO

    private fun netQuantityOf(
        item: LineItem,
        returnedQuantity: BigDecimal
    ): BigDecimal = if (item.quantity.signum() > 0) {
        // The returned quantity is clamped to the range 0 to quantity. With quantity 3, a return
        // of 5 nets to 0 and a return of -1 nets to 3.
        item.quantity - returnedQuantity.coerceIn(BigDecimal.ZERO, item.quantity)
    } else {
        // With a zero or negative quantity the quantity is taken as is and returns are ignored.
        item.quantity
    }

    /**
     * Prorates the subtotal by the share of quantity left after returns, at DECIMAL128 precision
     * and without rounding to cents. For example, subtotal 30, quantity 3 and 1 returned give 30 ×
     * 2 / 3 = 20.
     */
    private fun netAmountOf(
        item: LineItem,
        returnedQuantity: BigDecimal
    ): BigDecimal = if (item.quantity.signum() > 0) {
        (item.subTotalAfterTax * netQuantityOf(item, returnedQuantity))
            .divide(item.quantity, MathContext.DECIMAL128)
    } else {
        // Non-positive quantities keep their full subtotal, matching `netQuantityOf`.
        item.subTotalAfterTax
    }

    /**
     * Splits cash payments into accounting-class totals and per-product pass-through totals. The
     * split is done receipt by receipt, and cash left unassigned is then spread over all lines.
     * Finally it builds the pass-through breakdown, which carries per-receipt detail.
     */
    private fun aggregateAccounting(
        lineItems: List<LineItem>,
        products: List<Product>,
        payments: List<Payment>,
        paymentTypeLookup: Map<UUID, PaymentType>,
        returnedQuantitiesByLineItemId: Map<UUID, BigDecimal>
    ): AccountingTotals {
        // First product per id wins, and products with EMPTY_UUID are never looked up.
        val productLookup = products
            .filter { it.productId != EMPTY_UUID }
            .groupBy { it.productId }
            .mapValues { it.value.first() }
        // Snapshots are keyed by the line item itself. `classOf` and `passThroughKindOf` use
        // getValue, so they must only receive items from this same list.
        val snapshots = lineItems.associateWith { item ->
            ProductAccountingClassifier.resolve(item, productLookup[item.productId])
        }

        val classTotals = HashMap<ProductAccountingClass, BigDecimal>()
        val productTotals = HashMap<UUID, BigDecimal>()
        // Per-receipt-per-product amount, so each product keeps a proportional share
        // of the cash it was sold under within every receipt it appears on.
        val productReceiptAmounts = HashMap<Pair<UUID, UUID>, BigDecimal>()

        // Cash payments (already netted of returns) keyed by receipt.
        val cashPaymentsByReceiptId = payments
            .filter { isCashPayment(it, paymentTypeLookup) }
            .groupBy { it.receiptId }

        // Distribution is per receipt, so a receipt's cash is split only among
        // the lines sold on it.
        val lineItemsByReceiptId = lineItems
            .filter { it.receiptId != EMPTY_UUID }
            .groupBy { it.receiptId }

        // Lines without a receipt id take no part in this loop. Their cash can only be assigned in
        // the leftover step below.
        lineItemsByReceiptId.forEach { (receiptId, receiptLines) ->
            val pairs = receiptLines.groupBy { item -> classOf(snapshots, item) }
                .map { (accountingClass, rows) -> accountingClass to sumNetValue(returnedQuantitiesByLineItemId, rows) }
            val receiptTotal = sumNetValue(returnedQuantitiesByLineItemId, receiptLines)
            val productPairs = receiptLines
                .filter { item -> classOf(snapshots, item) == ProductAccountingClass.PassThrough }
                .groupBy { it.productId }
                .map { (productId, rows) -> productId to sumNetValue(returnedQuantitiesByLineItemId, rows) }

            // Only actual cash is distributed.
            val cashOnReceipt = cashPaymentsByReceiptId[receiptId].orEmpty()
                .fold(BigDecimal.ZERO) { acc, payment -> acc + payment.amount }
            // Receipts with no cash, or with zero net line value, are skipped. Their cash stays
            // unassigned and falls into the leftover step.
            if (cashOnReceipt.signum() == 0) return@forEach
            if (receiptTotal.signum() == 0) return@forEach

            // `distribute` hands the last class the remainder, so the class totals for this
            // receipt add up exactly to `cashOnReceipt`.
            distribute(cashOnReceipt, pairs, classTotals)

            // Product shares are rounded one by one against the whole receipt total, with no
            // remainder correction. Product cash can therefore differ by cents from the
            // pass-through class total.
            distributeShareOf(cashOnReceipt, receiptTotal, productPairs, productTotals)

            // A product's cash is counted within its own receipt only: a pass-through
            // sold under card on one receipt must not report cash that a
            // different receipt contributed.
            val keyedPairs = productPairs.map { (productId, amount) -> (receiptId to productId) to amount }
            // Same split as above, but keyed by (receipt, product), so the per-receipt detail rows
            // show only that receipt's cash.
            distributeShareOf(cashOnReceipt, receiptTotal, keyedPairs, productReceiptAmounts)
        }

        // Cash not attached to any receipt's lines above (for example on a receipt
        // with no net lines left) is spread over the classes by their net sales, or
        // booked as merchandise when there are none, so the class totals add up to
        // the till's cash.
        val cashInManagedSales = cashPaymentsByReceiptId.values
            .fold(BigDecimal.ZERO) { acc, list ->
                acc + list.fold(BigDecimal.ZERO) { inner, payment -> inner + payment.amount }
            }
        // All cash payments, including those grouped under an empty receipt id, minus what the
        // receipt loop assigned. For example, 100 in cash with 80 assigned leaves 20.
        val cashNotYetSplit = cashInManagedSales - classTotals.values.fold(BigDecimal.ZERO) { acc, amount ->
            acc + amount
        }
        if (cashNotYetSplit.signum() != 0) {
            // The leftover is weighted by net value across all effective lines, including lines
            // without a receipt.
            val shares = lineItems.groupBy { classOf(snapshots, it) }
                .map { (accountingClass, rows) -> accountingClass to sumNetValue(returnedQuantitiesByLineItemId, rows) }
            val total = shares.fold(BigDecimal.ZERO) { acc, (_, amount) -> acc + amount }
            if (total.signum() != 0) {
                distribute(cashNotYetSplit, shares, classTotals)
            } else {
                // With no net sales at all, the whole leftover is booked as merchandise so the
                // class totals still match the cash.
                classTotals[ProductAccountingClass.Merchandise] =
                    (classTotals[ProductAccountingClass.Merchandise] ?: BigDecimal.ZERO) + cashNotYetSplit
            }
        }

        // Covers pass-through lines from every receipt. The name falls back from the product name
        // to the first line's description, then to its code, skipping blank values. Zero rows are
        // dropped, and the largest amounts come first.
        val breakdown = lineItems
            .filter { classOf(snapshots, it) == ProductAccountingClass.PassThrough }
            .groupBy { it.productId }
            .map { (productId, rows) ->
                val name = productLookup[productId]?.name?.takeIf { value -> value.isNotBlank() }
                    ?: rows.first().description.orEmpty().takeIf { value -> value.isNotBlank() }
                    ?: rows.first().code.orEmpty()
                TillClosurePassThroughSummary(
                    productId = productId,
                    name = name,
                    passThroughKind = rows.firstNotNullOfOrNull { item -> passThroughKindOf(snapshots, item) },
                    quantity = rows.fold(BigDecimal.ZERO) { acc, item ->
                        acc + netQuantityFor(returnedQuantitiesByLineItemId, item)
                    },
                    amount = sumNetValue(returnedQuantitiesByLineItemId, rows),
                    cashAmount = productTotals[productId] ?: BigDecimal.ZERO,
                    receiptDetails = rows.groupBy { it.receiptId }.map { (receiptId, receiptRows) ->
                        TillClosurePassThroughReceipt(
                            receiptId = receiptId,
                            amount = sumNetValue(returnedQuantitiesByLineItemId, receiptRows),
                            cashAmount = productReceiptAmounts[receiptId to productId] ?: BigDecimal.ZERO
                        )
                    }.filter { it.amount.signum() != 0 || it.cashAmount.signum() != 0 }
                )
            }
            .filter { it.amount.signum() != 0 || it.quantity.signum() != 0 || it.cashAmount.signum() != 0 }
            .sortedByDescending { it.amount }

        // Only four classes are read here. Service cash combines ServiceRevenue and Outwork.
        return AccountingTotals(
            merchandiseCash = classTotals[ProductAccountingClass.Merchandise] ?: BigDecimal.ZERO,
            passThroughCash = classTotals[ProductAccountingClass.PassThrough] ?: BigDecimal.ZERO,
            serviceCash = (classTotals[ProductAccountingClass.ServiceRevenue] ?: BigDecimal.ZERO) +
                (classTotals[ProductAccountingClass.Outwork] ?: BigDecimal.ZERO),
            breakdown = breakdown
        )
    }

    /**
     * getValue throws NoSuchElementException for an item that is not in the snapshot map.
     */
    private fun classOf(
        snapshots: Map<LineItem, ProductAccountingSnapshot>,
        item: LineItem
    ): ProductAccountingClass = snapshots.getValue(item).accountingClass

    private fun passThroughKindOf(
        snapshots: Map<LineItem, ProductAccountingSnapshot>,
        item: LineItem
    ): PassThroughKind? = snapshots.getValue(item).passThroughKind

    /**
     * Net value after returns, through `netAmountOf`.
     */
    private fun netValueOf(
        returnedQuantitiesByLineItemId: Map<UUID, BigDecimal>,
        item: LineItem
    ): BigDecimal = netAmountOf(item, returnedOf(returnedQuantitiesByLineItemId, item))

    /**
     * Net quantity after returns, through `netQuantityOf`.
     */
    private fun netQuantityFor(
        returnedQuantitiesByLineItemId: Map<UUID, BigDecimal>,
        item: LineItem
    ): BigDecimal = netQuantityOf(item, returnedOf(returnedQuantitiesByLineItemId, item))

    /**
     * Sums net values and returns zero for an empty list.
     */
    private fun sumNetValue(
        returnedQuantitiesByLineItemId: Map<UUID, BigDecimal>,
        items: List<LineItem>
    ): BigDecimal = items.fold(BigDecimal.ZERO) { acc, item ->
        acc + netValueOf(returnedQuantitiesByLineItemId, item)
    }

    // Proportional split of an amount across weighted keys; the last key takes
    // whatever is left after rounding.
    private fun <K> distribute(
        amount: BigDecimal,
        shares: List<Pair<K, BigDecimal>>,
        destination: MutableMap<K, BigDecimal>
    ) {
        // With a zero weight total nothing is written, and the amount stays unassigned.
        val total = shares.fold(BigDecimal.ZERO) { acc, (_, share) -> acc + share }
        if (total.signum() == 0) return
        // Largest shares first, so the rounding remainder lands on the smallest.
        val ordered = shares.sortedByDescending { it.second }
        var allocated = BigDecimal.ZERO
        // Example: amount 10.00 with shares A=2 and B=1. A gets 10 × 2 / 3 = 6.67, and B, being
        // last, gets 10.00 − 6.67 = 3.33.
        ordered.forEachIndexed { index, (key, share) ->
            val portion = if (index == ordered.lastIndex) {
                amount - allocated
            } else {
                amount.proportionTo(share, total)
            }
            // merge adds to any amount already held for the key, so repeated calls accumulate
            // across receipts.
            destination.merge(key, portion, BigDecimal::plus)
            allocated += portion
        }
    }

    /**
     * Each key gets amount × share / referenceTotal, rounded on its own. Shares need not add up to
     * the reference. For example, amount 10 with reference 30 and a share of 10 gives 3.33.
     */
    private fun <K> distributeShareOf(
        amount: BigDecimal,
        referenceTotal: BigDecimal,
        shares: List<Pair<K, BigDecimal>>,
        destination: MutableMap<K, BigDecimal>
    ) {
        // A zero reference leaves the destination untouched.
        if (referenceTotal.signum() == 0) return
        shares.forEach { (key, share) ->
            destination.merge(key, amount.proportionTo(share, referenceTotal), BigDecimal::plus)
        }
    }

    /**
     * Divides to 10 places, then rounds to cents, both HALF_UP. For example, 10 × 2 / 3 becomes
     * 6.6666666667, then 6.67.
     */
    private fun BigDecimal.proportionTo(numerator: BigDecimal, denominator: BigDecimal): BigDecimal =
        (this * numerator)
            .divide(denominator, 10, RoundingMode.HALF_UP)
            .setScale(2, RoundingMode.HALF_UP)

    /**
     * Internal result of `aggregateAccounting`, unpacked field by field into the summary.
     */
    private data class AccountingTotals(
        val merchandiseCash: BigDecimal,
        val passThroughCash: BigDecimal,
        val serviceCash: BigDecimal,
        val breakdown: List<TillClosurePassThroughSummary>
    )

    /**
     * Internal result of `aggregateCancellationLogs`, passed on to the summary in this field
     * order.
     */
    private data class CancellationTotals(
        val cancelledItemCount: Int,
        val cancelledItemValue: BigDecimal,
        val voidedTicketCount: Int,
        val voidedTicketValue: BigDecimal,
        val cancelledCheckoutCount: Int,
        val cancelledCheckoutValue: BigDecimal,
        val delayedCheckoutCount: Int
    )

    /**
     * Matches actions by exact, case-sensitive strings. Logs with any other action are ignored.
     */
    private fun aggregateCancellationLogs(cancellationLogs: List<CancellationLog>): CancellationTotals {
        var cancelledItemCount = 0
        var cancelledItemValue = BigDecimal.ZERO
        var voidedTicketCount = 0
        var voidedTicketValue = BigDecimal.ZERO
        var cancelledCheckoutCount = 0
        var cancelledCheckoutValue = BigDecimal.ZERO
        var delayedCheckoutCount = 0
        // Distinct ticket ids. A ClearTicket and a DeleteSavedTicket on the same ticket count as
        // one voided ticket, though both amounts are added.
        val voidTicketIds = HashSet<UUID>()
        for (log in cancellationLogs) {
            when (log.action) {
                // A partial quantity reduction removes the product without abandoning
                // the basket, so it is still a cancelled item for the closure totals.
                "CancelItem", "ReduceQuantity" -> {
                    cancelledItemCount += 1
                    cancelledItemValue += cancellationAmount(log)
                }
                "DeleteSavedTicket", "ClearTicket" -> {
                    // A log without a ticket id still adds its amount, but is not
                    // counted as a voided ticket.
                    log.ticketId?.takeIf { it != EMPTY_UUID }?.let(voidTicketIds::add)
                    // The value is added even when the ticket id is missing or empty.
                    voidedTicketValue += cancellationAmount(log)
                }
                "DelayCheckout" -> delayedCheckoutCount += 1
                "CancelCheckout" -> {
                    cancelledCheckoutCount += 1
                    // Cancelled checkouts use only the explicit amount, never quantity times unit
                    // price.
                    cancelledCheckoutValue += log.amount.orZero()
                }
            }
        }
        // The voided ticket count is set only after every log is read, from the distinct id set.
        voidedTicketCount = voidTicketIds.size
        return CancellationTotals(
            cancelledItemCount, cancelledItemValue,
            voidedTicketCount, voidedTicketValue,
            cancelledCheckoutCount, cancelledCheckoutValue,
            delayedCheckoutCount
        )
    }

    // Product types reported as non-goods on the closure.
    private val NON_GOODS_TYPES = setOf(
        ProductType.NonGoods,
        ProductType.OpenNonGoods,
        ProductType.Services
    )

    /**
     * Reports net quantity and amount for each product whose catalogue type is a non-goods type.
     * The total is the sum of the breakdown rows that remain after zero rows are removed.
     */
    private fun aggregateNonGoods(
        lineItems: List<LineItem>,
        products: List<Product>,
        returnedQuantitiesByLineItemId: Map<UUID, BigDecimal>
    ): Pair<BigDecimal, List<TillClosureNonGoodsSummary>> {
        val productById = products
            .filter { it.productId != EMPTY_UUID }
            .groupBy { it.productId }
            .mapValues { it.value.first() }
        // Without any usable products, no line can be typed, so the result is zero and empty.
        if (productById.isEmpty()) return Pair(BigDecimal.ZERO, emptyList())

        // The product type comes from the product lookup; items whose product is
        // unknown are not counted as non-goods.
        val nonGoodsItems = lineItems.filter { item ->
            val type = productById[item.productId]?.type
            // A line is counted only when its product is known and its type belongs to
            // NON_GOODS_TYPES.
            type != null && type in NON_GOODS_TYPES
        }
        // Unlike the pass-through breakdown, a blank but non-empty product name is kept here. Rows
        // are sorted by amount, largest first, then by name.
        val breakdown = nonGoodsItems
            .groupBy { it.productId }
            .map { (productId, items) ->
                TillClosureNonGoodsSummary(
                    productId = productId,
                    name = productById[productId]?.name?.takeIf { it.isNotEmpty() }
                        ?: items.first().description.orEmpty(),
                    quantity = items.fold(BigDecimal.ZERO) { acc, item ->
                        acc + netQuantityOf(item, returnedOf(returnedQuantitiesByLineItemId, item))
                    },
                    amount = items.fold(BigDecimal.ZERO) { acc, item ->
                        acc + netAmountOf(item, returnedOf(returnedQuantitiesByLineItemId, item))
                    }
                )
            }
            .filter { it.amount.signum() != 0 || it.quantity.signum() != 0 }
            .sortedWith(compareByDescending<TillClosureNonGoodsSummary> { it.amount }.thenBy { it.name })

        val total = breakdown.fold(BigDecimal.ZERO) { acc, item -> acc + item.amount }
        return Pair(total, breakdown)
    }

    /**
     * Normalizes strings with the same rule as TillPaymentTotals, so cash detection here matches
     * its breakdown.
     */
    private fun normalizeCode(code: String?): String = TillPaymentTotals.normalizeCode(code)

    /**
     * A match to CASH on the type code, payment code, type name or payment name makes the payment
     * cash. Otherwise any non-empty value of those four makes it non-cash, for example code
     * "CARD". Only when all four are empty do both the payment type's channel and the payment's
     * channel have to be Cash.
     */
    private fun isCashPayment(
        payment: Payment,
        paymentTypeLookup: Map<UUID, PaymentType>
    ): Boolean {
        val paymentType = paymentTypeLookup[payment.paymentTypeId]
        val typeCode = normalizeCode(paymentType?.code)
        val paymentCode = normalizeCode(payment.code)
        val typeName = normalizeCode(paymentType?.name)
        val paymentName = normalizeCode(payment.name)

        return when {
            typeCode == CASH_CODE || paymentCode == CASH_CODE || typeName == CASH_CODE || paymentName == CASH_CODE -> true
            typeCode.isNotEmpty() || paymentCode.isNotEmpty() || typeName.isNotEmpty() || paymentName.isNotEmpty() -> false
            else -> paymentType?.paymentChannel == PaymentChannel.Cash &&
                payment.paymentChannel == PaymentChannel.Cash
        }
    }

    /**
     * Compared against values after `normalizeCode`.
     */
    private const val CASH_CODE = "CASH"
}
