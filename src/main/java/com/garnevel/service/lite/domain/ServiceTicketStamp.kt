package com.garnevel.service.lite.domain

import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket
import com.garnevel.feature.checkout.CartLineInput
import com.garnevel.feature.service.ServicePayable
import com.garnevel.feature.service.ServiceTips

import java.math.BigDecimal

object ServiceTicketStamp {
    /** Derive one [CartLineInput] per service [LineItem], verbatim (result in lines order). */
    fun toInputs(cart: ServiceCartState): List<CartLineInput> =
        cart.lines.map { l ->
            CartLineInput(
                productId = l.productId, quantity = l.quantity,
                unitPrice = l.unitPrice, discount = l.discount,
                code = l.code, description = l.description,
                productCategory = l.productCategory, costPrice = l.costPrice,
                addOnItems = l.addOnItems, varianceCodes = l.varianceCodes,
                existingLineItemId = l.lineItemId,
            )
        }

    /**
     * Stamps [ticket] with the cart's customer, appointment, tip and the active commission rules
     * for the cart's products, and copies the service fields of matching cart lines onto its items.
     */
    fun stamp(
        ticket: Ticket,
        cart: ServiceCartState,
        commissionRules: List<CommissionRule>
    ): Ticket {
        // Keyed by lineItemId; if two cart lines share an id, associateBy keeps the last one.
        val byId = cart.lines.associateBy { it.lineItemId }
        val items =
            ticket.items.map { li ->
                val src = byId[li.lineItemId] ?: return@map li
                li.withServiceFieldsOf(src)
            }
        // A tip needs both a positive amount and an employee; a zero or negative amount, or a
        // missing employee, drops both fields.
        val hasTip = cart.tipAmount.signum() > 0 && cart.tipEmployeeId != null
        // A set of the cart's products; commission rules for any other product are dropped.
        val involved = cart.lines.map { it.productId }.toSet()
        return ticket.copy(
            items = items,
            customerId = cart.customerId ?: EMPTY_UUID,
            customerName = cart.customerName,
            // Preserve the Today origin.
            serviceAppointmentId = cart.appointment?.serviceAppointmentId,
            // Only a positive tip with a tip employee is kept; otherwise zero/null.
            tipAmount = if (hasTip) cart.tipAmount else BigDecimal.ZERO,
            tipEmployeeId = if (hasTip) cart.tipEmployeeId else null,
            serviceCommissionRules =
                commissionRules
                    .filter { it.isActive && involved.contains(it.productId) }
        )
    }

    /** Payable from the ticket's total after tax and tip, with nothing prepaid. */
    fun payable(ticket: Ticket): ServicePayable = ServicePayable.of(ticket.totalAfterTax, ticket.tipAmount, BigDecimal.ZERO)

    /** Stamp the tip onto the Ticket and Receipt payments. */
    fun withTip(ticket: Ticket, receipt: Receipt): Pair<Ticket, Receipt> {
        // A tip that is zero or negative leaves both payment lists untouched, so onTender runs
        // only with a positive amount.
        if (ticket.tipAmount.signum() <= 0) return ticket to receipt // no tip: unchanged
        return ticket.copy(payments = ServiceTips.onTender(ticket.payments, ticket.tipAmount)) to
            receipt.copy(
                tipAmount = ticket.tipAmount,
                tipEmployeeId = ticket.tipEmployeeId,
                payments = ServiceTips.onTender(receipt.payments, ticket.tipAmount)
            )
    }

    /**
     * Copies only the provider and package fields; quantity, prices and discounts stay as the
     * ticket item has them.
     */
    private fun LineItem.withServiceFieldsOf(source: LineItem): LineItem =
        copy(
            serviceProviderId = source.serviceProviderId,
            serviceProviderName = source.serviceProviderName,
            // Package metadata.
            servicePackageBalanceId = source.servicePackageBalanceId,
            servicePackageId = source.servicePackageId,
            servicePackageOriginalUnitPrice = source.servicePackageOriginalUnitPrice,
            servicePackageOperationId = source.servicePackageOperationId,
            servicePackageExpectedUsedSessions = source.servicePackageExpectedUsedSessions,
        )
}
