/*
 * Issues, finds and redeems prepaid service-package balances for customers, doing all reads and
 * writes through one port. Eligibility and issuance both start from the port's active package
 * list, joined by package id or by the product sold. Issuance turns ticket lines into one balance
 * per unit, and checks the count already issued so that running it again on the same ticket only
 * adds the missing balances. Redemption is done in two steps. A request is first built from the
 * balance the user was shown, then replayed or sent to the port, and the port's write result is
 * turned into an action result.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PackageStatus
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.model.Ticket
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The id source can be replaced, so callers can pass in their own balance ids.
 */
class ServicePackageCoordinator(
    private val port: ServicePackagePort,
    private val newId: () -> UUID = { UUID.randomUUID() },
) {
    // Null expiry never excludes a balance, and one expiring exactly at now still counts because
    // isBefore is strict.
    fun eligible(customerId: UUID, serviceProductId: UUID, now: OffsetDateTime): List<CustomerPackageBalance> {
        val packageIds = port.activePackages()
            .filter { it.isActive && it.serviceProductId == serviceProductId }
            .mapTo(linkedSetOf()) { it.servicePackageId }
        return port.balancesForCustomer(customerId).filter { balance ->
            balance.customerId == customerId &&
                balance.servicePackageId in packageIds &&
                balance.status == PackageStatus.Active &&
                balance.remainingSessions > 0 &&
                balance.expiryDate?.isBefore(now) != true
        }
    }

    fun applyToLine(line: LineItem, balance: CustomerPackageBalance): PackageAppliedLine =
        ServicePackageRules.applyToLine(line, balance)

    fun issueFrom(ticket: Ticket, receiptNo: String? = null, customerPhone: String? = null): PackageIssuanceResult {
        // A ticket with no id or no customer cannot own balances, so nothing is issued.
        if (ticket.ticketId == EMPTY_UUID || ticket.customerId == EMPTY_UUID) {
            return PackageIssuanceResult(emptyList())
        }
        // Packages whose sold product equals their service product are dropped; when several
        // packages share a product, the one with the greatest id string wins.
        val packageByProduct = port.activePackages()
            .filter { it.isActive && it.productId != it.serviceProductId }
            .groupBy { it.productId }
            .mapValues { (_, packages) -> packages.maxBy { it.servicePackageId.toString() } }
        val issued = mutableListOf<CustomerPackageBalance>()
        // Lines already paid by a package balance and zero or negative quantities are skipped.
        ticket.items
            .filter { it.productId != EMPTY_UUID && it.quantity.signum() > 0 && it.servicePackageBalanceId == null }
            .groupBy { it.productId }
            .forEach { (productId, lines) ->
                val servicePackage = packageByProduct[productId] ?: return@forEach
                // Quantities are summed and rounded up, e.g. 1.2 + 0.5 = 1.7 becomes 2;
                // intValueExact throws if the total exceeds Int range.
                val quantity = lines.fold(BigDecimal.ZERO) { acc, item -> acc + item.quantity }
                    .setScale(0, RoundingMode.CEILING)
                    .intValueExact()
                    .coerceAtLeast(1)
                // Each balance gets an equal share of the after-tax subtotal, e.g. 100.00 over 3
                // gives 33.33.
                val amount = lines.fold(BigDecimal.ZERO) { acc, item -> acc + item.subTotalAfterTax }.divide(BigDecimal(quantity), 2, RoundingMode.HALF_EVEN)
                // With quantity 3 and 1 already issued, two balances are created with sequences 1
                // and 2.
                val alreadyIssued = port.issuedCount(ticket.ticketId, servicePackage.servicePackageId, ticket.customerId)
                repeat((quantity - alreadyIssued).coerceAtLeast(0)) { index ->
                    issued += port.issue(
                        CustomerPackageBalance(
                            customerPackageBalanceId = newId(),
                            customerId = ticket.customerId,
                            servicePackageId = servicePackage.servicePackageId,
                            ticketId = ticket.ticketId,
                            totalSessions = servicePackage.totalSessions,
                            usedSessions = 0,
                            purchaseDate = ticket.timestamp,
                            expiryDate = servicePackage.validityDays?.takeIf { it > 0 }?.let { ticket.timestamp.plusDays(it.toLong()) },
                            status = PackageStatus.Active,
                            packageName = servicePackage.name.ifBlank { null },
                            serviceProductId = servicePackage.serviceProductId,
                            serviceName = port.productName(servicePackage.serviceProductId),
                            pricePaid = amount,
                            singlePrice = port.productPrice(servicePackage.serviceProductId) ?: BigDecimal.ZERO,
                            receiptNo = receiptNo,
                            customerName = ticket.customerName.ifBlank { null },
                            customerPhone = customerPhone?.ifBlank { null },
                            ledgerTracked = true,
                        ),
                        alreadyIssued + index,
                    )
                }
            }
        // Holds only balances created in this call, not ones found already issued.
        return PackageIssuanceResult(issued)
    }

    // The shown usedSessions is sent as the expected value; an unknown package leaves
    // serviceProductId as EMPTY_UUID, which makes redeem skip the product check.
    fun redemptionRequest(displayedBalance: CustomerPackageBalance, operationId: UUID): PackageRedemptionRequest =
        PackageRedemptionRequest(
            balanceId = displayedBalance.customerPackageBalanceId,
            operationId = operationId,
            expectedUsedSessions = displayedBalance.usedSessions,
            customerId = displayedBalance.customerId,
            serviceProductId = port.activePackages()
                .firstOrNull { it.servicePackageId == displayedBalance.servicePackageId }
                ?.serviceProductId
                ?: EMPTY_UUID,
        )

    fun redeem(request: PackageRedemptionRequest, now: OffsetDateTime): PackageActionResult {
        // A recorded result for the same operation takes precedence over a new redemption.
        port.replay(request)?.let { return it.toAction(request.balanceId) }
        // Wrong customer or product are reported as NotFound too, so callers cannot tell them
        // apart from a missing balance.
        val balance = port.balanceById(request.balanceId) ?: return PackageActionResult.NotFound(request.balanceId)
        if (request.customerId != EMPTY_UUID && balance.customerId != request.customerId) return PackageActionResult.NotFound(request.balanceId)
        if (request.serviceProductId != EMPTY_UUID) {
            val matches = port.activePackages().any {
                it.servicePackageId == balance.servicePackageId && it.serviceProductId == request.serviceProductId
            }
            if (!matches) return PackageActionResult.NotFound(request.balanceId)
        }
        return port.redeem(request, now).toAction(request.balanceId)
    }
}

/**
 * Rejections carry the requested balance id, while Applied carries the balance returned by the
 * port.
 */
private fun PackageWriteResult.toAction(balanceId: UUID): PackageActionResult = when (this) {
    is PackageWriteResult.Applied -> PackageActionResult.Applied(balance, replayed)
    is PackageWriteResult.Rejected -> when (failure) {
        PackageWriteFailure.Expired -> PackageActionResult.Expired(balanceId)
        PackageWriteFailure.Exhausted -> PackageActionResult.Exhausted(balanceId)
        PackageWriteFailure.Cancelled -> PackageActionResult.Cancelled(balanceId)
        PackageWriteFailure.Stale -> PackageActionResult.Stale(balanceId)
        PackageWriteFailure.PushFailed -> PackageActionResult.PushFailed(balanceId, error)
        PackageWriteFailure.NotFound -> PackageActionResult.NotFound(balanceId)
    }
}
