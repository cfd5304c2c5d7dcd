/*
 * Checks the checkout rules on small hand-worked baskets. It covers TicketAssembler totals,
 * DiscountCascade's order of promotion, coupon and loyalty points, the coupon and promotion
 * engines, and SaleRounding by country and tender. It also covers SaleBuilder turning a charge
 * into payments and a receipt, TenderCorrection's refusals and rebuild, PlateSplitPlanner and
 * BatchSelector. Amounts go through money() before comparing. Ids come from a counting generator,
 * so a test can predict which id an object gets or prove that none was drawn.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.BatchStatus
import com.garnevel.core.model.Coupon
import com.garnevel.core.model.CouponFailureReason
import com.garnevel.core.model.InventoryLot
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.ProductAccountingClass
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SplitMethod
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CheckoutRulesTest {

    /**
     * Fixed business day, clock and till. The till's number 12 is the prefix assembled ticket
     * numbers follow, and its id and cashier are checked on tickets, receipts and payments.
     */
    private val today = LocalDate.of(2024, 5, 6)
    private val now = OffsetDateTime.of(2024, 5, 6, 12, 0, 0, 0, ZoneOffset.ofHours(8))
    private val till = SalesTill(
        salesTillId = UUID.randomUUID(), no = "12", date = today,
        cashierId = UUID.randomUUID(), cashier = "Aina",
    )

    /**
     * Builds amounts from strings so their scale is exact.
     */
    private fun d(v: String) = BigDecimal(v)
    private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP)
    /**
     * BigDecimal.equals also compares scale, so both sides are brought to two places first. A null
     * actual fails with a NullPointerException rather than an assertion message.
     */
    private fun assertMoney(expected: String, actual: BigDecimal?) = assertEquals(d(expected), money(actual!!))

    /**
     * Each generator counts from 1, yielding UUID(7, 1), UUID(7, 2) and so on, so ids are
     * predictable within one call.
     */
    private fun ids(): () -> UUID {
        var n = 0L
        return { UUID(7L, ++n) }
    }

    // ---- ticket totals ----

    @Test
    fun assembledTicketTotalsFollowLinesDiscountsAndTax() {
        val kept = UUID.randomUUID()
        // Line one keeps its existing id, and line two is 1 × 5.00 less a 1.00 line discount. The
        // bill also carries a 2.00 discount, a negative manual amount and two promotion lines.
        val ticket = TicketAssembler.assemble(
            till = till,
            lines = listOf(
                CartLineInput(UUID.randomUUID(), d("2"), d("12.50"), existingLineItemId = kept),
                CartLineInput(UUID.randomUUID(), d("1"), d("5.00"), discount = d("1.00")),
            ),
            existingNumbers = listOf("12-0007", "99-0042"),
            now = now,
            newId = ids(),
            discount = d("2.00"),
            manualDiscountAmount = d("-3"),
            promotionDiscounts = listOf(
                PromotionDiscountLine(UUID.randomUUID(), "Lunch", d("2.00")),
                PromotionDiscountLine(UUID.randomUUID(), "Nothing", BigDecimal.ZERO),
            ),
        )
        // One past the highest number with this till's 12 prefix; 99-0042 has another prefix and
        // is ignored.
        assertEquals("12-0008", ticket.no)
        assertEquals(till.salesTillId, ticket.tillId)
        assertEquals(kept, ticket.items[0].lineItemId)
        // The ticket id is the second value drawn, so exactly one id is taken before it.
        assertEquals(ticket.ticketId, UUID(7L, 2L))
        assertEquals(today, ticket.items[1].date)
        // 2 × 12.50 + 1 × 5.00 = 30.00 before any discount.
        assertMoney("30.00", ticket.itemsSubtotal)
        // 30 less the 1.00 line discount less the 2.00 bill discount.
        assertMoney("27.00", ticket.total)
        // No line carries tax, so the total after tax equals the total.
        assertMoney("27.00", ticket.totalAfterTax)
        // The negative manual discount is stored as zero.
        assertEquals(0, ticket.manualDiscountAmount.signum())
        // The zero-amount promotion line is dropped.
        assertEquals(listOf("Lunch"), ticket.promotionDiscounts.map { it.name })

        // A bill discount larger than the net lines is cut to them.
        val clamped = TicketAssembler.assemble(
            till, listOf(CartLineInput(UUID.randomUUID(), d("1"), d("8.00"), discount = d("3.00"))),
            emptyList(), now, ids(), discount = d("40"),
        )
        // Net lines are 8.00 - 3.00 = 5.00, so the 40 discount is cut to 5.00 and nothing is left
        // to pay.
        assertMoney("5.00", clamped.discount)
        assertMoney("0.00", clamped.totalAfterTax)

        // A tax-inclusive line carries the bill discount and is taxed on what is left.
        val inclusive = TicketAssembler.assemble(
            till,
            listOf(CartLineInput(UUID.randomUUID(), d("1"), d("106"), tax = d("6"), taxRate = d("6"), priceIncludesTax = true)),
            emptyList(), now, ids(), discount = d("10.60"),
        )
        // The single line takes all 10.60 of the bill discount. The 6% tax inside the remaining
        // 95.40 is 95.40 × 6 / 106 = 5.40. Because the price includes tax, the total after tax
        // stays 95.40 instead of growing.
        assertMoney("10.60", inclusive.items.single().billDiscountShare)
        assertMoney("5.40", inclusive.itemsTax)
        assertMoney("95.40", inclusive.totalAfterTax)
    }

    // ---- discount cascade, promotions and coupons ----

    private val ctx = CouponContext(businessDate = today, businessTime = LocalTime.NOON)
    private val coffee = UUID.randomUUID()
    private val topUp = UUID.randomUUID()

    /**
     * Four coffees at 25.00 in Drinks, worth 100.00, and one 50.00 reload of the PassThrough
     * class.
     */
    private fun cascadeLines() = listOf(
        DiscountCascadeLine(UUID.randomUUID(), CouponLine(coffee, "Drinks", d("25.00"), d("4"))),
        DiscountCascadeLine(
            UUID.randomUUID(),
            CouponLine(topUp, "Reload", d("50.00"), d("1"), accountingClass = ProductAccountingClass.PassThrough),
        ),
    )

    @Test
    fun cascadeRunsPromotionThenCouponThenPointsOnWhatIsLeft() {
        // Manual 5, a 10% promotion, a 20 flat receipt coupon, and 500 requested points at 0.10
        // each with a 50% cap and a balance large enough not to limit them.
        val result = DiscountCascade.evaluate(
            DiscountCascadeInput(
                lines = cascadeLines(),
                context = ctx,
                manualDiscount = d("5"),
                promotions = listOf(Promotion(promotionId = UUID.randomUUID(), name = "Ten off", percentage = d("10"))),
                coupon = Coupon(couponId = UUID.randomUUID(), value = d("20"), attachToReceipt = true),
                loyaltyProgram = LoyaltyProgram(redemptionValuePerPoint = d("0.10"), maximumRedeemPercentage = d("50")),
                loyaltyBalance = d("1000"),
                requestedPoints = d("500"),
            ),
        )
        // Promotion: 10% of (100 eligible - 5 manual); the reload line never takes part.
        assertMoney("9.50", result.promotion.discount)
        // Coupon: 20 flat on the 85.50 left.
        assertMoney("20.00", result.coupon!!.discountAmount)
        assertMoney("65.50", result.coupon!!.newTotal)
        // Points: capped at 50% of the 65.50 left, so 327.50 points worth 32.75.
        assertMoney("32.75", result.loyalty!!.discountAmount)
        assertEquals(0, d("327.50").compareTo(result.loyalty!!.pointsToRedeem))
        // 5 manual + 9.50 promotion + 20 coupon + 32.75 points = 67.25. The requested 500 points
        // are cut rather than refused, so loyalty is not removed.
        assertMoney("67.25", result.totalDiscount)
        assertFalse(result.couponRemoved)
        assertFalse(result.loyaltyRemoved)

        // A coupon whose minimum spend is not met, and points below the program minimum, drop out.
        val refused = DiscountCascade.evaluate(
            DiscountCascadeInput(
                lines = cascadeLines(),
                context = ctx,
                coupon = Coupon(couponId = UUID.randomUUID(), value = d("5"), minReceiptAmount = d("150")),
                loyaltyProgram = LoyaltyProgram(minimumRedemptionPoints = d("100")),
                loyaltyBalance = d("1000"),
                requestedPoints = d("40"),
            ),
        )
        assertNull(refused.coupon)
        assertNull(refused.loyalty)
        assertTrue(refused.couponRemoved)
        assertTrue(refused.loyaltyRemoved)
        assertEquals(0, refused.totalDiscount.signum())
    }

    @Test
    fun couponRulesReportTheFirstFailingCheck() {
        val lines = cascadeLines().map { it.couponLine }
        val minSpend = CouponEngine.preview(Coupon(value = d("5"), minReceiptAmount = d("150")), lines, ctx)
        assertFalse(minSpend.success)
        assertEquals(CouponFailureReason.MinSpendNotMet, minSpend.reason)
        // The 150 minimum less the 100.00 of eligible drinks, the reload not counting.
        assertMoney("50.00", minSpend.shortfall)

        // This coupon also misses the minimum spend, yet Expired is reported, so the date check
        // comes first.
        val expired = Coupon(value = d("5"), validUntil = today.minusDays(1), minReceiptAmount = d("150"))
        assertEquals(CouponFailureReason.Expired, CouponEngine.preview(expired, lines, ctx).reason)
        // A usageCount of 3 on a limit of 3 already counts as reached.
        assertEquals(
            CouponFailureReason.UsageLimitReached,
            CouponEngine.preview(Coupon(value = d("5"), maxUsageLimit = 3), lines, ctx.copy(usageCount = 3)).reason,
        )

        // Product coupon: 10% on at most 2 units of the drinks category; the receipt tier is off.
        val capped = CouponEngine.preview(
            Coupon(percentage = d("10"), attachToProduct = true, maxProductQuantity = d("2"), productCategories = listOf(" drinks ")),
            lines, ctx,
        )
        assertTrue(capped.success)
        // 10% of 2 units × 25.00 = 5.00. The category " drinks ", with spaces and lower case,
        // still matches Drinks.
        assertMoney("5.00", capped.discountAmount)
    }

    @Test
    fun aCouponOnBothTiersTakesTheReceiptShareAfterItsProductDiscount() {
        val lines = cascadeLines().map { it.couponLine }
        // 10% off the 100.00 of drinks, then 10% off the 90.00 left on the receipt.
        val both = CouponEngine.preview(Coupon(percentage = d("10"), attachToProduct = true, attachToReceipt = true), lines, ctx)
        assertTrue(both.success)
        assertMoney("19.00", both.discountAmount)
    }

    @Test
    fun promotionsKeepTheBestOfferPerLineAndSkipInactiveOnes() {
        val lines = cascadeLines().map { it.couponLine }
        // 20% of the 100.00 of coffee is 20.00, more than the fixed-value offer on the same
        // product, so only this one is applied.
        val best = Promotion(promotionId = UUID.randomUUID(), name = "Coffee 20", percentage = d("20"), attachToProduct = true, products = listOf(coffee))
        val weaker = Promotion(promotionId = UUID.randomUUID(), name = "Coffee 5 each", value = d("1"), attachToProduct = true, products = listOf(coffee))
        // Both are skipped: one expired the day before, and the other needs a 500 receipt, well
        // above this basket.
        val expired = Promotion(promotionId = UUID.randomUUID(), name = "Old", value = d("30"), validUntil = today.minusDays(1))
        val tooDear = Promotion(promotionId = UUID.randomUUID(), name = "Big spend", value = d("30"), minReceiptAmount = d("500"))
        // The weaker offer is passed first and still loses, so list order does not decide.
        val outcome = PromotionEngine.evaluate(listOf(weaker, best, expired, tooDear), lines, ctx)
        assertMoney("20.00", outcome.discount)
        assertEquals(listOf(best.promotionId), outcome.appliedPromotionIds)

        // The applied rules become one receipt line per promotion, capped at the bill's promotion discount.
        val printed = promotionDiscountLines(outcome.appliedRules, d("15.00"))
        assertEquals(listOf("Coffee 20"), printed.map { it.name })
        // The 20.00 of promotion is cut to the 15.00 cap given.
        assertMoney("15.00", printed.single().amount)
    }

    // ---- rounding ----

    @Test
    fun cashRoundingFollowsTheCountryAndTheTender() {
        // Malaysia rounds every counter payment to 0.05.
        assertMoney("0.02", SaleRounding.calculate(d("10.03"), "MY").adjustment)
        // 10.03 rounds up to 10.05 (+0.02) and 10.02 down to 10.00 (-0.02); the lowercase code is
        // accepted too.
        assertMoney("-0.02", SaleRounding.calculate(d("10.02"), "my").adjustment)
        // Thailand rounds to 0.25, only the part cash settles.
        assertMoney("0.00", SaleRounding.calculate(d("10.10"), "TH", cashSettlesRemainder = false).adjustment)
        // Without cash settling, nothing moves. When cash settles, 10.10 rounds to the nearest
        // 0.25, which is 10.00.
        assertMoney("10.00", SaleRounding.calculate(d("10.10"), "TH", cashSettlesRemainder = true).totalAfterRounding)
        // With 4.20 paid other ways, cash settles 6.00, already a multiple of 0.25, so 10.20
        // stays.
        assertMoney("10.20", SaleRounding.calculate(d("10.20"), "TH", nonCashPaid = d("4.20"), cashSettlesRemainder = true).totalAfterRounding)
        // Split: card 4.00 then cash covering the rest rounds the cash part only.
        val split = SaleRounding.forCheckout(
            totalBeforeRounding = d("10.10"), country = "TH",
            allocations = listOf(SettlementAllocation(d("4.00"), isCash = false), SettlementAllocation(d("6.10"), isCash = true)),
            activeTenderIsCash = false, splitMode = true,
        )
        // The 4.00 card leaves 6.10 in cash, rounded to 6.00, so the bill becomes 10.00 even
        // though the active tender is not cash.
        assertMoney("10.00", split.totalAfterRounding)
        // Rounding switched off leaves the total exact.
        val off = OrganizationMoneySettings(roundingMode = OrganizationMoneySettings.DISABLED)
        // DISABLED skips rounding even for a country that rounds.
        assertMoney("10.03", SaleRounding.calculate(d("10.03"), "MY", moneySettings = off).totalAfterRounding)
    }

    // ---- tender input ----

    private fun chargeableTicket() = Ticket(
        ticketId = UUID.randomUUID(), no = "12-0001", date = today, timestamp = now,
        items = listOf(LineItem(lineItemId = UUID.randomUUID(), quantity = d("2"), unitPrice = d("13.50"))),
    )

    @Test
    fun chargingTurnsTenderLinesIntoPaymentsAndAReceipt() {
        val gatewayPayment = UUID.randomUUID()
        // Cash covers 17.00 of the 27.00 ticket from 20.00 handed over, and the card pays the
        // other 10.00 with a gateway capture.
        val sale = SaleBuilder(ids(), { now }).finalizeCharge(
            chargeableTicket(), till,
            listOf(
                TenderInput(d("17.00"), d("20.00"), name = "Cash", code = "CASH"),
                TenderInput(
                    d("10.00"), name = "Card", code = "CARD", channel = PaymentChannel.Card, reference = "slip-9",
                    gateway = GatewayCapture(gatewayPayment, "acme", "tx-1"),
                ),
            ),
        )
        val (cash, card) = sale.ticket.payments
        assertMoney("17.00", cash.amount)
        // 20.00 tendered less 17.00 applied.
        assertMoney("3.00", cash.changes)
        // A tender without a capture is left Pending; the card takes the capture's payment id and
        // transaction and is Captured.
        assertEquals("Pending", cash.gatewayStatus)
        assertEquals(gatewayPayment, card.paymentId)
        assertEquals("Captured", card.gatewayStatus)
        assertEquals("tx-1", card.gatewayTransactionId)
        // Till and cashier come from the till passed in.
        assertEquals(till.salesTillId, sale.ticket.tillId)
        assertEquals("Aina", sale.ticket.cashier)

        val receipt = sale.receipt
        assertEquals("12-0001", receipt.no)
        assertEquals(till.salesTillId, receipt.tillId)
        assertMoney("27.00", receipt.totalAfterTax)
        // The receipt time comes from the clock lambda given to SaleBuilder.
        assertEquals(now, receipt.timestamp)
        assertEquals(sale.ticket.payments, receipt.payments)
    }

    @Test
    fun reTenderingMustAddUpToTheReceiptBeforeAnythingIsVoided() {
        val receipt = Receipt(
            receiptId = UUID.randomUUID(), no = "12-0001", totalAfterTax = d("25.00"),
            payments = listOf(
                com.garnevel.core.model.Payment(paymentId = UUID.randomUUID(), salesTillId = till.salesTillId, amount = d("25.00")),
            ),
        )
        // Payments the correction may replace; here that is the one 25.00 payment.
        val live = TenderCorrection.livePayments(receipt)
        val cash = TenderCorrection.Entry(UUID.randomUUID(), "Cash", "CASH", PaymentChannel.Cash, d("10.00"))
        var drawn = 0
        // This id source counts its draws, to show that a refused correction creates nothing.
        val counting: () -> UUID = { drawn++; UUID.randomUUID() }

        val short = TenderCorrection.build(receipt, live, listOf(cash), null, "Boss", "wrong tender", now, counting)
        assertEquals(TenderCorrection.Refusal.AmountMismatch, short.second)
        // 10.00 against 25.00 is refused before any id is drawn.
        assertEquals(0, drawn)
        // A reason of only spaces counts as missing.
        assertEquals(
            TenderCorrection.Refusal.ReasonRequired,
            TenderCorrection.build(receipt, live, listOf(cash.copy(amount = d("25.00"))), null, "Boss", "  ", now, counting).second,
        )

        // 15.00 + 9.995 = 24.995 is accepted against 25.00, and the reason is trimmed before it is
        // logged.
        val (done, refusal) = TenderCorrection.build(
            receipt, live, listOf(cash.copy(amount = d("15.00")), cash.copy(name = "QR", amount = d("9.995"))),
            null, "Boss", " wrong tender ", now, counting,
        )
        assertNull(refusal)
        // One record is voided, two payments are created on the receipt's till, and three audit
        // entries carry the trimmed reason.
        assertEquals(listOf(TicketStatus.Void), done!!.voided.map { it.status })
        assertEquals(listOf(till.salesTillId, till.salesTillId), done.created.map { it.salesTillId })
        assertEquals(listOf("Completed", "Completed"), done.created.map { it.status.name })
        assertEquals(3, done.auditLogs.size)
        assertEquals(setOf("wrong tender"), done.auditLogs.map { it.reason }.toSet())
    }

    // ---- plate split ----

    private fun plateLine(plate: Int?, price: String) = LineItem(
        lineItemId = UUID.randomUUID(), quantity = BigDecimal.ONE, unitPrice = d(price), guestNo = plate,
    )

    @Test
    fun plateSplitGivesEachPlateATicketAndKeepsTheBillWhole() {
        // Parent with a 6.00 bill discount and no lines of its own; its total is taken with the
        // lines put back, for the sum check below.
        val parent = chargeableTicket().copy(items = emptyList(), discount = d("6.00"))
        // Plate 1 has 10 + 8 = 18, and plate 2 has 12.
        val lines = listOf(plateLine(1, "10"), plateLine(2, "12"), plateLine(1, "8"))
        val parentTotal = parent.copy(items = lines).totalAfterTax

        val plan = PlateSplitPlanner.plan(parent, lines, now, newId = ids())
        assertFalse(plan.reusedExisting)
        assertEquals(TicketStatus.Split, plan.parent.status)
        // One child per plate in plate order, each pointing at the parent and marked ByPlate;
        // plate 1 holds two lines, plate 2 one.
        assertEquals(listOf(1, 2), plan.children.map { it.guestNo })
        assertTrue(plan.children.all { it.parentTicketId == parent.ticketId && it.splitMethod == SplitMethod.ByPlate })
        assertEquals(listOf(2, 1), plan.children.map { it.items.size })
        // Child lines are fresh copies, and none reuses a parent line id.
        assertTrue(plan.childLines.none { child -> lines.any { it.lineItemId == child.lineItemId } })
        // Plate 1 (18) and plate 2 (12) share the 6.00 bill discount by value.
        assertEquals(listOf(d("3.60"), d("2.40")), plan.children.map { money(it.discount!!) })
        // The children's totals add back to the parent's, so no money is lost to rounding the
        // shares.
        assertMoney(money(parentTotal).toPlainString(), plan.children.fold(BigDecimal.ZERO) { a, t -> a + t.totalAfterTax })

        // Resuming hands back the stored children untouched.
        val resumed = PlateSplitPlanner.plan(parent, lines, now, plan.children, plan.childLines) { error("no new ids") }
        assertTrue(resumed.reusedExisting)
        assertEquals(plan.children, resumed.children)

        try {
            // A line with no plate number makes the planner throw instead of splitting.
            PlateSplitPlanner.plan(parent, lines + plateLine(null, "3"), now, newId = ids())
            fail("a line without a plate must stop the split")
        } catch (e: PlateSplitPlanningException) {
            assertNotNull(e.message)
        }
    }

    // ---- batches ----

    @Test
    fun aLotFlaggedExpiredWithoutADateIsNotDispensed() {
        // The lot is flagged Expired but has no expiry date; the flag alone blocks it, even with
        // requireExpiryForControlled off.
        val lot = InventoryLot(lotNo = "L1", quantity = d("5"), batchStatus = BatchStatus.Expired)
        assertEquals(BatchBlock.Expired, BatchSelector.validate(lot, today, requireExpiryForControlled = false))
    }
}
