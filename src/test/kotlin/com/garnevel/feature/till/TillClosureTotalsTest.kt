/*
 * Checks how TillClosureSummaryFactory, TillPaymentTotals and AppOrderSessionTotals turn a shift's
 * payments, receipts, lines, returns and cash movements into till totals. ClosedShift builds one
 * shift: a cash sale that is partly returned, a card sale, a voided sale and four drawer
 * movements. Each expected figure in the first test is traced from those inputs. The other tests
 * give the same entry points small inputs of their own, each isolating one rule: add-on discounts,
 * merging payment codes, app-order cash by till, one count per app order, and a negative-quantity
 * service line.
 */
package com.garnevel.feature.till

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.AppOrderSessionTotals
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

/** Builds the closure of one shift and checks its totals; shared with the printout test. */
object ClosedShift {
    private fun d(v: String) = BigDecimal(v)

    val day: LocalDate = LocalDate.of(2024, 5, 6)
    val at: OffsetDateTime = OffsetDateTime.of(2024, 5, 6, 22, 0, 0, 0, ZoneOffset.ofHours(8))
    /**
     * Starts with a float of 100 and a counted drawer of 140, against which the expected cash is
     * reconciled.
     */
    val till = SalesTill(
        salesTillId = UUID.randomUUID(), no = "T1", date = day, cashier = "Aina",
        startingCash = d("100"), endingCash = d("140"),
    )
    private val cash = PaymentType(paymentTypeId = UUID.randomUUID(), code = "CASH", name = "Cash")
    private val card = PaymentType(paymentTypeId = UUID.randomUUID(), code = "CARD", name = "Card", paymentChannel = PaymentChannel.Card)
    /**
     * The receipt ids are drawn once, when the object is first used, so the payments, lines and
     * return all point at the same three receipts.
     */
    private val r1 = UUID.randomUUID()
    private val r2 = UUID.randomUUID()
    private val r3 = UUID.randomUUID()

    /**
     * Copies the type's id, code, name and channel onto the payment; status defaults to completed.
     */
    private fun pay(type: PaymentType, receiptId: UUID, amount: String, status: TicketStatus = TicketStatus.Completed) = Payment(
        paymentId = UUID.randomUUID(), paymentTypeId = type.paymentTypeId, receiptId = receiptId, code = type.code,
        name = type.name, amount = d(amount), status = status, paymentChannel = type.paymentChannel,
    )

    /**
     * Every movement belongs to this till and is stamped at closing time; its category stays null
     * unless one is given.
     */
    private fun move(type: CashMovementType, amount: String, category: String? = null) = CashMovement(
        salesTillId = till.salesTillId, type = type, directAmount = d(amount), category = category, timestamp = at, date = day,
    )

    /**
     * Kept as a value so the return on r1 can point at its lineItemId: five units of 10, one of
     * which comes back.
     */
    private val soldLine = LineItem(lineItemId = UUID.randomUUID(), receiptId = r1, quantity = d("5"), unitPrice = d("10"))

    /**
     * r1 is the 50 cash sale and r2 the 30 card sale. r3 is voided on its receipt, payment and
     * line alike. The CashIn carries the AppOrderCash category, and appOrderCashIncluded is set.
     */
    fun summary(): TillClosureSummary = TillClosureSummaryFactory.create(
        till = till,
        payments = listOf(pay(cash, r1, "50.00"), pay(card, r2, "30.00"), pay(cash, r3, "20.00", TicketStatus.Void)),
        paymentTypes = listOf(cash, card),
        receipts = listOf(
            Receipt(receiptId = r1, totalAfterTax = d("50.00"), status = ReceiptStatus.Completed),
            Receipt(receiptId = r2, totalAfterTax = d("30.00"), status = ReceiptStatus.Completed),
            Receipt(receiptId = r3, totalAfterTax = d("20.00"), status = ReceiptStatus.Void),
        ),
        lineItems = listOf(
            soldLine,
            LineItem(lineItemId = UUID.randomUUID(), receiptId = r2, quantity = d("1"), unitPrice = d("30")),
            LineItem(lineItemId = UUID.randomUUID(), receiptId = r3, quantity = d("1"), unitPrice = d("20"), status = TicketStatus.Void),
        ),
        cashMovements = listOf(
            move(CashMovementType.Drop, "20"), move(CashMovementType.TopUp, "15"),
            move(CashMovementType.CashIn, "5", "AppOrderCash"), move(CashMovementType.CashOut, "3"),
        ),
        printedAt = at,
        returnedReceipts = listOf(
            ReturnedReceipt(
                receiptId = r1,
                returnedItems = listOf(ReturnedLineItem(lineItemId = soldLine.lineItemId, returnedQuantity = d("1"), allocatedReturnedAmount = d("10.00"))),
                refundPayments = listOf(pay(cash, r1, "10.00")),
            ),
        ),
        appOrderCashIncluded = true,
    )
}

class TillClosureTotalsTest {

    /**
     * Rounds to two places before comparing, since BigDecimal equality counts scale; a null actual
     * fails on the !!.
     */
    private fun assertMoney(expected: String, actual: BigDecimal?) =
        assertEquals(BigDecimal(expected), actual!!.setScale(2, RoundingMode.HALF_UP))

    @Test
    fun closureNetsRefundsAndVoidsAndReconcilesTheDrawer() {
        val s = ClosedShift.summary()
        // Cash taken: 50 sold, 10 refunded; the voided 20 never counted.
        assertMoney("40.00", s.till.totalCashSales)
        assertMoney("20.00", s.till.totalDrops)
        assertMoney("15.00", s.till.totalTopUps)
        assertMoney("5.00", s.till.totalCashIn)
        assertMoney("3.00", s.till.totalCashOut)
        // 100 float + 40 + 15 + 5 - 20 - 3.
        assertMoney("137.00", s.expectedCash)
        // A count of 140 against the expected 137 gives 3.
        assertMoney("3.00", s.cashShortOver)

        // Only the two receipts that are not voided count as transactions.
        assertEquals(2, s.totalTransactions)
        // One return and one void receipt; the voided line adds its value.
        assertEquals(2, s.refundCount)
        // The 10 returned plus the voided line's 20.
        assertMoney("30.00", s.totalRefundAmount)
        // Gross is the 50 and 30 lines, with the voided 20 left out; net is that 80 less the 30 of
        // refunds.
        assertMoney("80.00", s.grossSales)
        assertMoney("50.00", s.netSales)
        // Taken from the CashIn whose category is AppOrderCash.
        assertMoney("5.00", s.onlineOrderCash)

        // Rows follow the order of paymentTypes. CASH is 50 less the 10 refund, with the voided 20
        // excluded, and the amounts must come back at scale 2 because they are compared exactly.
        assertEquals(listOf("CASH", "CARD"), s.paymentBreakdown.map { it.code })
        assertEquals(listOf(BigDecimal("40.00"), BigDecimal("30.00")), s.paymentBreakdown.map { it.amount })
        // 40 plus 30.
        assertMoney("70.00", s.totalPayments)
        // All cash went to merchandise.
        assertMoney("40.00", s.merchandiseCashSales)
    }

    @Test
    fun lineSalesTakeOffAnAddOnsDiscount() {
        // No receipts, so the sales come from the lines: 2 × 10 plus an add-on of 3 less its 1 discount.
        val line = LineItem(
            quantity = BigDecimal("2"), unitPrice = BigDecimal("10"),
            addOnItems = listOf(AddOnItem(quantity = BigDecimal.ONE, unitPrice = BigDecimal("3"), discount = BigDecimal("1"))),
        )
        val s = TillClosureSummaryFactory.create(
            till = ClosedShift.till, payments = emptyList(), paymentTypes = emptyList(), receipts = emptyList(),
            lineItems = listOf(line), cashMovements = emptyList(), printedAt = ClosedShift.at,
        )
        assertMoney("22.00", s.grossSales)
    }

    @Test
    fun takingsCountReceiptsOnceAndAddAppOrderCashOfThisTillOnly() {
        val r = UUID.randomUUID()
        // The payments carry no receipt ids; the transaction count comes from the distinct receipt
        // ids on the lines, two here.
        val totals = TillPaymentTotals.of(
            payments = listOf(
                Payment(code = "CASH", name = "Cash", amount = BigDecimal("12")),
                Payment(code = " cash", name = "Cash", amount = BigDecimal("8")),
                Payment(code = "QR", name = "QR", amount = BigDecimal("5"), status = TicketStatus.Void),
            ),
            lineItems = listOf(LineItem(receiptId = r), LineItem(receiptId = r), LineItem(receiptId = UUID.randomUUID())),
        )
        // CASH and " cash" end up as one row of 12 + 8, so the code's spacing and case do not
        // split them. The voided QR payment adds nothing.
        assertMoney("20.00", totals.totalCollected)
        assertEquals(1, totals.payments.size)
        assertEquals(2, totals.transactionCount)

        val till = ClosedShift.till.salesTillId
        // Of the three movements only the first counts: the second is another till's app-order
        // cash, and the third has another category.
        val withApp = TillPaymentTotals.withAppOrderCash(
            totals,
            listOf(
                CashMovement(salesTillId = till, type = CashMovementType.CashIn, directAmount = BigDecimal("7"), category = TillPaymentTotals.APP_ORDER_CASH, timestamp = ClosedShift.at, date = ClosedShift.day),
                CashMovement(salesTillId = UUID.randomUUID(), type = CashMovementType.CashIn, directAmount = BigDecimal("9"), category = TillPaymentTotals.APP_ORDER_CASH, timestamp = ClosedShift.at, date = ClosedShift.day),
                CashMovement(salesTillId = till, type = CashMovementType.CashIn, directAmount = BigDecimal("4"), category = "Float", timestamp = ClosedShift.at, date = ClosedShift.day),
            ),
            till,
        )
        // 20 plus the 7, and the transaction count goes from 2 to 3.
        assertMoney("27.00", withApp.totalCollected)
        assertMoney("7.00", withApp.appOrderCash)
        assertEquals(3, withApp.transactionCount)
    }

    @Test
    fun anAppOrderPaidByQrAfterAPendingReceiptCountsInTheTakings() {
        val order = UUID.randomUUID()
        // The same order appears twice, first pending and then completed, both for 1250 sen.
        val receipts = listOf(
            AppOrderReceipt(orderId = order, orderNo = "A1", paymentType = "DuitNowQr", status = "Pending", foodSen = 1250),
            AppOrderReceipt(orderId = order, orderNo = "A1", paymentType = "DuitNowQr", status = "Completed", foodSen = 1250),
        )
        // Starts from an empty TillTotals, with the order's id passed in the set.
        val totals = AppOrderSessionTotals.add(TillTotals(), receipts, setOf(order))
        // 1250 sen is 12.50, counted once for the order rather than once per receipt.
        assertMoney("12.50", totals.totalCollected)
        assertEquals(1, totals.transactionCount)
    }

    @Test
    fun closureWithANegativeQuantityServiceLineIsStillBuilt() {
        // A service product, so its lines land in the non-goods breakdown rather than among goods.
        val service = Product(productId = UUID.randomUUID(), name = "Wash", type = ProductType.Services)
        val r = UUID.randomUUID()
        val s = TillClosureSummaryFactory.create(
            till = ClosedShift.till,
            payments = emptyList(),
            paymentTypes = emptyList(),
            receipts = emptyList(),
            lineItems = listOf(
                LineItem(receiptId = r, productId = service.productId, quantity = BigDecimal("2"), unitPrice = BigDecimal("10")),
                LineItem(receiptId = r, productId = service.productId, quantity = BigDecimal("-1"), unitPrice = BigDecimal("10")),
            ),
            cashMovements = emptyList(),
            printedAt = ClosedShift.at,
            products = listOf(service),
        )
        // The returned line nets one wash out of two.
        assertEquals(BigDecimal("1"), s.nonGoodsBreakdown.single().quantity)
        // The amount is 2 × 10 less 1 × 10.
        assertMoney("10.00", s.nonGoodsBreakdown.single().amount)
    }
}
