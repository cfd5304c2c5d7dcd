/*
 * Checks refund arithmetic against one fixed receipt with two lines, line discounts, stored
 * bill-discount shares and a single cash payment. RefundValueCalculator prices a return per line
 * and caps quotes by what is still paid after earlier returns. ReturnBuilder turns a request into
 * a ReturnedReceipt with refund payments split by tender, RefundCalculator limits quantities to
 * what is still returnable, and refundEligibility applies return policies. Amounts are compared
 * after rounding to two places half-up.
 */
package com.garnevel.feature.refund

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnPolicy
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RefundAmountsTest {

    private fun d(v: String) = BigDecimal(v)
    private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP)
    /**
     * Rescales before BigDecimal equals, so a result of 7 or 7.0000 still matches "7.00".
     */
    private fun assertMoney(expected: String, actual: BigDecimal) = assertEquals(d(expected), money(actual))

    private val soldAt = OffsetDateTime.of(2024, 5, 1, 10, 0, 0, 0, ZoneOffset.ofHours(7))
    /**
     * Line A: 3 x 10.00 = 30.00, less the 3.00 line discount and a 6.00 share of the bill
     * discount, leaves 21.00.
     */
    private val lineA = LineItem(lineItemId = UUID.randomUUID(), quantity = d("3"), unitPrice = d("10.00"), discount = d("3.00"), billDiscountShare = d("6.00"))
    /**
     * Line B: 20.00 less a 4.00 share leaves 16.00. The two shares add up to the receipt's 10.00
     * bill discount.
     */
    private val lineB = LineItem(lineItemId = UUID.randomUUID(), quantity = d("1"), unitPrice = d("20.00"), billDiscountShare = d("4.00"))

    /**
     * Only the code CASH maps to the cash channel; any other code gets the card channel.
     */
    private fun payment(amount: String, code: String = "CASH", name: String = "Cash") = Payment(
        paymentId = UUID.randomUUID(), paymentTypeId = UUID.randomUUID(), amount = d(amount), tendered = d(amount),
        code = code, name = name, paymentChannel = if (code == "CASH") PaymentChannel.Cash else PaymentChannel.Card,
    )

    // 30 - 3 line discount + 20, less the 10.00 bill discount.
    private val receipt = Receipt(
        receiptId = UUID.randomUUID(), no = "R-1", items = listOf(lineA, lineB), discount = d("10.00"),
        totalAfterTax = d("37.00"), timestamp = soldAt, payments = listOf(payment("37.00")),
    )

    @Test
    fun aPartialReturnRefundsItsShareOfLineAndBillDiscounts() {
        // One of three: 10 - 1 - 2.
        assertMoney("7.00", RefundValueCalculator.lineRefundValue(receipt, lineA, d("1")))
        // Asking for more than was sold refunds the whole line.
        assertMoney("21.00", RefundValueCalculator.lineRefundValue(receipt, lineA, d("5")))
        // One unit of each line: 7.00 + 16.00.
        assertMoney("23.00", RefundValueCalculator.refundTotal(receipt, mapOf(lineA.lineItemId to d("1"), lineB.lineItemId to d("1"))))

        // Without stored shares the bill discount is spread by gross value: 10 x 30/50 over 3 units.
        val unshared = receipt.copy(items = listOf(lineA.copy(billDiscountShare = BigDecimal.ZERO), lineB.copy(billDiscountShare = BigDecimal.ZERO)))
        // 10 x 30/50 = 6.00 spread over three units is 2.00 a unit, the same as the stored share,
        // so one unit is again 10 - 1 - 2 = 7.00.
        assertMoney("7.00", RefundValueCalculator.lineRefundValue(unshared, unshared.items[0], d("1")))
    }

    @Test
    fun quotesNeverRefundMoreThanIsStillPaid() {
        val quote = RefundValueCalculator.quote(receipt, mapOf(lineB.lineItemId to d("1")))
        assertTrue(quote.isValid)
        // Line B alone: 20.00 less its 4.00 share.
        assertMoney("16.00", quote.amount)

        // 30 already went back: only 7 of the 37 paid is left for the 16.00 line.
        val prior = ReturnedReceipt(
            returnedItems = listOf(ReturnedLineItem(lineItemId = lineA.lineItemId, returnedQuantity = d("3"))),
            refundPayments = listOf(payment("30.00")),
        )
        // The earlier return refunded 30.00 of the 37.00 paid, so the 16.00 quote and its line
        // amount are both capped at 7.00.
        val capped = RefundValueCalculator.quote(receipt, mapOf(lineB.lineItemId to d("1")), listOf(prior))
        assertMoney("7.00", capped.amount)
        assertMoney("7.00", capped.lineAmounts.getValue(lineB.lineItemId))
        // Two such returns refund 60.00 against 37.00 paid, and the balance stops at 0.00 rather
        // than going negative.
        assertMoney("0.00", RefundValueCalculator.remainingPaidBalance(receipt, listOf(prior, prior))!!)
    }

    @Test
    fun theSaleRoundingGoesBackInProportion() {
        val line = LineItem(lineItemId = UUID.randomUUID(), quantity = d("2"), unitPrice = d("4.99"))
        // 2 x 4.99 = 9.98, brought to 10.00 by a 0.02 rounding adjustment.
        val rounded = Receipt(
            receiptId = UUID.randomUUID(), items = listOf(line), totalAfterTax = d("10.00"),
            roundingAdjustment = d("0.02"), payments = listOf(payment("10.00")),
        )
        val half = RefundValueCalculator.quote(rounded, mapOf(line.lineItemId to d("1")))
        // One of two units takes half the rounding, 0.01, so 4.99 + 0.01 = 5.00.
        assertMoney("0.01", half.roundingAdjustment)
        assertMoney("5.00", half.amount)

        // Returning the rest takes the receipt's remaining rounding and the rest of what was paid.
        val first = ReturnedReceipt(
            returnedItems = listOf(ReturnedLineItem(lineItemId = line.lineItemId, returnedQuantity = d("1"), allocatedReturnedAmount = d("4.99"))),
            refundPayments = listOf(payment("5.00")),
            roundingAdjustment = d("0.01"),
        )
        // The first return already used 0.01 of rounding and 5.00 of the payment, so the last unit
        // gets the remaining 0.01 and 5.00.
        val rest = RefundValueCalculator.quote(rounded, mapOf(line.lineItemId to d("1")), listOf(first))
        assertMoney("0.01", rest.roundingAdjustment)
        assertMoney("5.00", rest.amount)
    }

    private val till = SalesTill(salesTillId = UUID.randomUUID(), no = "T2", date = LocalDate.of(2024, 5, 2))

    @Test
    fun aReturnPaysBackThroughTheSaleTendersAndNeverPastTheReturnable() {
        val now = soldAt.plusDays(1)
        val built = ReturnBuilder.build(
            receipt, mapOf(lineA.lineItemId to d("1")), till, "Nok", UUID.randomUUID(), now, { UUID.randomUUID() },
            reason = "damaged",
        )
        assertEquals(receipt.receiptId, built.receiptId)
        assertEquals(till.salesTillId, built.returnedTillId)
        assertEquals("Nok", built.returnedCashier)
        assertEquals("damaged", built.reason)
        // One unit of line A is worth 7.00, refunded in full to the sale's only tender, cash, on
        // the new till.
        assertMoney("7.00", built.returnedItemsAmount)
        val refund = built.refundPayments.single()
        assertMoney("7.00", refund.amount)
        assertEquals("CASH", refund.code)
        assertEquals(till.salesTillId, refund.salesTillId)

        // A sale part paid by trade-in refunds the real tenders first and the rest in cash.
        val tradeIn = receipt.copy(payments = listOf(payment("17.00", TRADE_IN_CODE, "Trade-in"), payment("20.00", "CARD", "Card")))
        val legs = ReturnBuilder.build(
            tradeIn, mapOf(lineA.lineItemId to d("3"), lineB.lineItemId to d("1")), till, "Nok", UUID.randomUUID(), now, { UUID.randomUUID() },
        ).refundPayments
        // Returning everything, 37.00, pays the 20.00 card leg first and the 17.00 trade-in part
        // in cash.
        assertEquals(listOf("CARD", "CASH"), legs.map { it.code })
        assertEquals(listOf(d("20.00"), d("17.00")), legs.map { money(it.amount) })

        // After one of line A went back, two are left: returning three is refused.
        val returnable = RefundCalculator.returnableQuantities(receipt.items, listOf(built))
        // compareTo ignores scale, so 2 and 2.00 count as equal.
        assertEquals(0, d("2").compareTo(returnable.getValue(lineA.lineItemId)))
        val again = ReturnBuilder.build(receipt, mapOf(lineA.lineItemId to d("3")), till, "Nok", UUID.randomUUID(), now, { UUID.randomUUID() })
        try {
            // Asking for 3 when only 2 remain throws, and the exception carries 2 as its maximum.
            RefundCalculator.validateWithinReturnable(again, returnable)
            fail("returning more than is left must be refused")
        } catch (e: RefundQuantityExceededException) {
            assertEquals(0, d("2").compareTo(e.maximum))
        }
    }

    @Test
    fun aReturnOutsideThePolicyWindowIsDenied() {
        val weekPolicy = ReturnPolicy(returnPolicyId = UUID.randomUUID(), allowedElapse = Duration.ofDays(7))
        // Ten days after the sale is past the seven-day window, so the result is denied with
        // OutsideReturnWindow and reports the window length.
        val late = refundEligibility(receipt, emptyList(), listOf(weekPolicy), soldAt.plusDays(10))
        assertFalse(late.isEligible)
        assertEquals(RefundDenialCode.OutsideReturnWindow, late.denialCode)
        assertEquals(7, late.allowedWindowDays)

        // Inside the window, a 37.00 approval threshold on this 37.00 receipt makes the return
        // need approval.
        val inTime = refundEligibility(receipt, emptyList(), listOf(weekPolicy.copy(approvalThreshold = d("37.00"))), soldAt.plusDays(2))
        assertTrue(inTime.isEligible)
        assertTrue(inTime.requiresApproval)
    }
}
