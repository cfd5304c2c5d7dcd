/*
 * Pins down the tax helpers with worked numbers. FinalPriceTax.taxOn takes tax out of a price or
 * adds it on, and TaxCalculator turns stored rates into percentages and picks the rate in force on
 * a date. FinalPriceTax.apportion spreads a bill discount over lines, and FinalPriceTax.apply
 * taxes each line again on its discounted base. Results go through money to fix them at two places
 * before comparison, because BigDecimal equality also compares scale; assertions that use
 * compareTo accept any scale.
 */
package com.garnevel.feature.tax

import com.garnevel.core.model.GiftType
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PassThroughKind
import com.garnevel.core.model.Tax
import com.garnevel.core.model.TaxRateHistory
import com.garnevel.core.model.TaxScheme
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TaxRulesTest {

    private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP)

    private fun d(v: String) = BigDecimal(v)

    @Test
    fun taxIsPeeledFromInclusivePricesAndAddedOnExclusiveOnes() {
        // Inclusive: 90 × 6 / 106 = 5.0943…, which rounds to 5.09. The exclusive case on the next
        // line is simply 90 × 0.06 = 5.40.
        assertEquals(d("5.09"), money(FinalPriceTax.taxOn(d("90"), d("6"), priceIncludesTax = true)))
        assertEquals(d("5.40"), money(FinalPriceTax.taxOn(d("90"), d("6"), priceIncludesTax = false)))
        // 106 at 6% inclusive is exactly 100 plus 6, so the tax comes out whole.
        assertEquals(d("6.00"), money(FinalPriceTax.taxOn(d("106"), d("6"), priceIncludesTax = true)))
        // No rate, no tax.
        assertEquals(0, FinalPriceTax.taxOn(d("90"), BigDecimal.ZERO, true).signum())
    }

    @Test
    fun ratesStoredAsFractionsAreReadAsPercentForSstAndVatOnly() {
        // A fraction under the SST scheme, or with a code like vat7, is scaled by 100 (0.06
        // becomes 6, 0.07 becomes 7). A GST code under the standard scheme keeps 0.06 as it is,
        // and 7 under ThaiVat stays 7, so a rate already in percent is not scaled again.
        assertEquals(0, d("6").compareTo(TaxCalculator.normalizePercentageRate(d("0.06"), scheme = TaxScheme.MalaysianSst)))
        assertEquals(0, d("7").compareTo(TaxCalculator.normalizePercentageRate(d("0.07"), code = "vat7")))
        assertEquals(d("0.06"), TaxCalculator.normalizePercentageRate(d("0.06"), code = "GST", scheme = TaxScheme.Standard))
        assertEquals(d("7"), TaxCalculator.normalizePercentageRate(d("7"), scheme = TaxScheme.ThaiVat))
    }

    @Test
    fun theRateInForceOnTheSaleDateWins() {
        // The parent rate 0.06 sits beside two history entries: an open-ended one at 0.08 and an
        // earlier-starting bounded one at 0.10. getRate hands back each of them scaled to percent.
        val tax = Tax(
            taxId = UUID.randomUUID(), code = "SST", rate = d("0.06"), scheme = TaxScheme.MalaysianSst,
            rateHistory = listOf(
                TaxRateHistory(LocalDate.of(2024, 3, 1), rate = d("0.08")),
                TaxRateHistory(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 6, 30), d("0.10")),
            ),
        )
        // Before any history: the parent rate.
        assertEquals(0, d("6").compareTo(TaxCalculator.getRate(tax, LocalDate.of(2023, 12, 31))))
        // Only the January entry covers February.
        assertEquals(0, d("10").compareTo(TaxCalculator.getRate(tax, LocalDate.of(2024, 2, 1))))
        // Both cover April: the later effectiveFrom wins.
        assertEquals(0, d("8").compareTo(TaxCalculator.getRate(tax, LocalDate.of(2024, 4, 1))))

        // At 8% on 50 the line tax is 4.00, and the result carries the tax's code as its category.
        val line = TaxCalculator.computeLineTax(tax, d("50"), LocalDate.of(2024, 4, 1))!!
        assertEquals(d("4.00"), money(line.tax))
        assertEquals("SST", line.taxCategoryCode)
        // With applyOnReceipt set, the tax is not put on the line, so computeLineTax returns null.
        assertNull(TaxCalculator.computeLineTax(tax.copy(applyOnReceipt = true), d("50"), LocalDate.of(2024, 4, 1)))
    }

    /**
     * Builds a one-unit line whose taxRate defaults to 0 and priceIncludesTax to null, so the
     * apportion cases carry no tax.
     */
    private fun line(price: String, includes: Boolean? = null, rate: String = "0") = LineItem(
        lineItemId = UUID.randomUUID(), quantity = BigDecimal.ONE, unitPrice = d(price),
        taxRate = d(rate), priceIncludesTax = includes,
    )

    @Test
    fun billDiscountIsSharedByNetValueAndAddsUpExactly() {
        val lines = listOf(line("30"), line("20"), line("50").copy(status = TicketStatus.Void),
            line("5").copy(giftType = GiftType.PromotionTriggered))
        // Only the 30 and 20 lines count, a base of 50: 10 × 30/50 = 6.00 and 10 × 20/50 = 4.00.
        val shared = FinalPriceTax.apportion(lines, d("10"))
        assertEquals(listOf(d("6.00"), d("4.00")), shared.take(2).map { money(it.billDiscountShare) })
        // Voided and gift lines take no share.
        assertEquals(0, shared[2].billDiscountShare.signum())
        assertEquals(0, shared[3].billDiscountShare.signum())

        // Three equal lines: the rounding cent lands on one line, the sum stays exact.
        val thirds = FinalPriceTax.apportion(listOf(line("10"), line("10"), line("10")), d("10"))
        assertEquals(d("10.00"), money(thirds.fold(BigDecimal.ZERO) { a, l -> a + l.billDiscountShare }))
        // 10 / 3 gives 3.33 three times and leaves 0.01 over, which goes to the first line.
        assertEquals(listOf(d("3.34"), d("3.33"), d("3.33")), thirds.map { money(it.billDiscountShare) })

        // A discount larger than the lines is clamped to what they are worth.
        val clamped = FinalPriceTax.apportion(listOf(line("4"), line("6")), d("25"))
        // The two lines are worth 10, so only 10 of the 25 is shared out.
        assertEquals(d("10.00"), money(clamped.fold(BigDecimal.ZERO) { a, l -> a + l.billDiscountShare }))

        // Pass-through lines are left out while other lines can carry the discount.
        val topUp = line("40").copy(passThroughKind = PassThroughKind.MobileTopUp)
        val withTopUp = FinalPriceTax.apportion(listOf(line("10"), topUp), d("5"))
        // With the top-up left out of the base, the 10 line takes the whole 5.00.
        assertEquals(listOf(d("5.00"), d("0.00")), withTopUp.map { money(it.billDiscountShare) })
    }

    @Test
    fun retaxFollowsTheDiscountedBase() {
        // Inclusive: 106 less 10.60 leaves 95.40, and 95.40 × 6 / 106 = 5.40.
        val inclusive = FinalPriceTax.apply(listOf(line("106", includes = true, rate = "6")), d("10.60")).single()
        assertEquals(d("5.40"), money(inclusive.tax))
        // Exclusive: 100 less 10 leaves 90, and 90 × 0.06 = 5.40, so both routes land on the same
        // tax.
        val exclusive = FinalPriceTax.apply(listOf(line("100", includes = false, rate = "6")), d("10")).single()
        assertEquals(d("5.40"), money(exclusive.tax))
    }
}
