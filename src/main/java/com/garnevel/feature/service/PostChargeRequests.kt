/*
 * Builds a post-charge request from a ticket. Commission rules come from the ticket, and each
 * eligible line item becomes one package redemption request.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.Ticket

object PostChargeRequests {
    /**
     * receiptNo is placed on the request itself and also copied into every redemption built from
     * the items.
     */
    fun forTicket(
        ticket: Ticket,
        appointment: ServiceAppointment?,
        receiptNo: String?,
        customerPhone: String? = null,
    ): PostChargeRequest = PostChargeRequest(
        ticket = ticket,
        appointment = appointment,
        commissionRules = ticket.serviceCommissionRules,
        redemptions = ticket.items.mapNotNull { item ->
            val balanceId = item.servicePackageBalanceId ?: return@mapNotNull null
            // A line item with no balance id or no operation id yields no redemption. Example:
            // three items where one lacks an operation id give two redemptions.
            val operationId = item.servicePackageOperationId ?: return@mapNotNull null
            // A missing expected session count becomes 0. Customer, ticket id, cashier and
            // timestamp come from the ticket, while the provider fields come from the line item.
            PackageRedemptionRequest(
                balanceId = balanceId,
                operationId = operationId,
                expectedUsedSessions = item.servicePackageExpectedUsedSessions ?: 0,
                customerId = ticket.customerId,
                serviceProductId = item.productId,
                ticketId = ticket.ticketId,
                lineItemId = item.lineItemId,
                receiptNo = receiptNo,
                employeeId = item.serviceProviderId,
                employeeName = item.serviceProviderName,
                by = ticket.cashier,
                occurredAt = ticket.timestamp,
            )
        },
        receiptNo = receiptNo,
        customerPhone = customerPhone,
    )
}
