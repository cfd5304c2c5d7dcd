/*
 * Works out the extra charges that apply to a ticket. Each charge definition is checked against
 * the customer, store, channel, delivery option and receipt total. A definition that passes
 * becomes a charge whose amount and tax come from either a percentage or a fixed value, never
 * both. Definitions that fail any check are dropped.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.AdditionalCharge
import com.garnevel.core.model.AdditionalChargesDefinition
import com.garnevel.core.model.Customer
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import java.math.BigDecimal
import java.math.MathContext

object AdditionalChargeCalculator {

    /**
     * Divisor that turns percentage fields into fractions.
     */
    private val HUNDRED = BigDecimal("100")

    /**
     * Keeps the order of the definitions and leaves out any that charge rejects. A definition that
     * sets both a fixed value and a percentage makes charge throw, which aborts the whole list.
     */
    fun calculate(
        definitions: List<AdditionalChargesDefinition>,
        ticket: Ticket,
        till: SalesTill,
        customer: Customer?,
    ): List<AdditionalCharge> = definitions.mapNotNull { charge(it, ticket, till, customer) }

    fun charge(
        def: AdditionalChargesDefinition,
        ticket: Ticket,
        till: SalesTill,
        customer: Customer?,
    ): AdditionalCharge? {
        // Definitions limited to certain tiers or categories never apply to an anonymous ticket.
        if (def.customerTiers.isNotEmpty() && customer == null) return null
        if (def.customerCategories.isNotEmpty() && customer == null) return null
        // A known customer with an empty tier is not excluded by a tier list. The category check
        // below works the same way.
        if (def.customerTiers.isNotEmpty() && customer != null && customer.tier.isNotEmpty() &&
            customer.tier !in def.customerTiers
        ) return null
        if (def.customerCategories.isNotEmpty() && customer != null &&
            customer.category.isNotEmpty() &&
            customer.category !in def.customerCategories
        ) return null
        if (def.stores.isNotEmpty() && till.storeId !in def.stores) return null
        val channel = ticket.channel
        // A ticket with no channel, or below with no delivery option, skips that restriction.
        if (def.channels.isNotEmpty() && channel != null && channel !in def.channels) return null
        val delivery = ticket.delivery
        if (def.deliveryOptions.isNotEmpty() && delivery != null &&
            delivery !in def.deliveryOptions
        ) return null

        // Bounds count only when positive, and both are inclusive. With a minimum of 20, a total
        // of exactly 20 still gets the charge.
        val minRaw = def.applyOnReceiptMin
        if (minRaw != null && minRaw > BigDecimal.ZERO) {
            if (def.receiptAmountIncludeTax) {
                if (ticket.totalAfterTax < minRaw) return null
            } else {
                if (ticket.total < minRaw) return null
            }
        }
        val maxRaw = def.applyOnReceiptMax
        if (maxRaw != null && maxRaw > BigDecimal.ZERO) {
            if (def.receiptAmountIncludeTax) {
                if (ticket.totalAfterTax > maxRaw) return null
            } else {
                if (ticket.total > maxRaw) return null
            }
        }

        var amount: BigDecimal
        val percentage = def.percentage
        val fix = def.fixAmount
        when {
            // Percentage charges come from the receipt total chosen by receiptAmountIncludeTax.
            // For example, a total of 50 at 10 percent gives 50 × 10 / 100 = 5.
            percentage.positive() && def.receiptAmountIncludeTax && fix.zeroOrNull() ->
                amount = ticket.totalAfterTax.multiply(percentage).divide(
                    HUNDRED,
                    MathContext.DECIMAL128,
                )
            percentage.positive() && !def.receiptAmountIncludeTax && fix.zeroOrNull() ->
                amount = ticket.total.multiply(percentage).divide(HUNDRED, MathContext.DECIMAL128)
            // A negative or missing value in both fields reaches else and gives zero.
            fix.positive() && percentage.zeroOrNull() ->
                amount = fix!!
            fix.positive() && percentage.positive() ->
                error("You cannot set fix and percentage")
            else -> amount = BigDecimal.ZERO
        }

        var taxAmount: BigDecimal
        val taxRate = def.taxRate
        val taxFix = def.taxFixed
        when {
            taxFix.positive() && taxRate.zeroOrNull() -> taxAmount = taxFix!!
            // The tax rate applies to the charge amount, not the ticket. For example, a charge of
            // 5 at 20 percent gives tax of 1.
            taxRate.positive() && taxFix.zeroOrNull() ->
                taxAmount = amount.multiply(taxRate).divide(
                    HUNDRED,
                    MathContext.DECIMAL128,
                )
            taxRate.positive() && taxFix.positive() ->
                error("You cannot set fix and percentage fpr tax at the same time")
            else -> taxAmount = BigDecimal.ZERO
        }

        return AdditionalCharge(
            additionalChargeDefinitionId = def.additionalChargesDefinitionId,
            code = def.code,
            itemDescription = def.name,
            amount = amount,
            tax = taxAmount,
        )
    }

    private fun BigDecimal?.positive(): Boolean = this != null && this > BigDecimal.ZERO

    /**
     * Uses signum, so 0.00 counts as zero whatever its scale.
     */
    private fun BigDecimal?.zeroOrNull(): Boolean = this == null || signum() == 0
}
