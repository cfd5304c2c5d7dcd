/*
 * Adapts the package, balance, wallet-entry and product stores to ServicePackagePort, mostly by
 * direct delegation. Issuing first writes the balance and then, only when an entry store exists,
 * records an Issued entry built from the stored balance. Redeeming builds a one-session Redeemed
 * entry keyed by the request's operation id, and replay looks up an earlier result by that same
 * id. Product name and price come back null when there is no product store or the product is not
 * found.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.CustomerPackageBalanceStore
import com.garnevel.core.data.PackageWalletEntryStore
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.ServicePackageStore
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.PackageWalletEntryKind
import com.garnevel.core.model.ServicePackage

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

internal class StoreServicePackagePort(
    private val packages: ServicePackageStore,
    private val balances: CustomerPackageBalanceStore,
    private val entries: PackageWalletEntryStore?,
    private val products: ProductStore?,
) : ServicePackagePort {
    override fun activePackages(): List<ServicePackage> = packages.active()

    override fun balancesForCustomer(customerId: UUID): List<CustomerPackageBalance> = balances.forCustomer(customerId)

    override fun issuedCount(ticketId: UUID, packageId: UUID, customerId: UUID): Int =
        balances.issuedCount(ticketId, packageId, customerId)

    /**
     * The entry id is a name-based UUID of a fixed prefix plus the new balance id, so the same
     * balance always yields the same entry id. The entry carries the full totalSessions, pricePaid
     * and purchaseDate of the stored balance. With a null entry store the balance is still issued
     * and returned, but no entry is written.
     */
    override fun issue(candidate: CustomerPackageBalance, sequence: Int): CustomerPackageBalance =
        balances.issue(candidate, sequence).also { balance ->
            entries?.record(
                PackageWalletEntry(
                    packageWalletEntryId = UUID.nameUUIDFromBytes("package-wallet-issued:${balance.customerPackageBalanceId}".toByteArray()),
                    customerPackageBalanceId = balance.customerPackageBalanceId,
                    customerId = balance.customerId,
                    kind = PackageWalletEntryKind.Issued,
                    sessions = balance.totalSessions,
                    ticketId = balance.ticketId,
                    receiptNo = balance.receiptNo,
                    amount = balance.pricePaid,
                    occurredAt = balance.purchaseDate,
                )
            )
        }

    override fun balanceById(id: UUID): CustomerPackageBalance? = balances.byId(id)

    /**
     * Null means no redemption is stored under this operation id.
     */
    override fun replay(request: PackageRedemptionRequest): PackageWriteResult? =
        balances.redemptionOperation(request.operationId)?.toWriteResult()

    /**
     * The entry id is the request's operationId, which is the same id replay searches by. An
     * EMPTY_UUID customer falls back to the stored balance's customer, and stays EMPTY_UUID if no
     * balance has that id. Each call removes one session, and the entry uses now when the request
     * gives no occurredAt.
     */
    override fun redeem(request: PackageRedemptionRequest, now: OffsetDateTime): PackageWriteResult =
        balances.redeem(PackageWalletEntry(
            packageWalletEntryId = request.operationId,
            customerPackageBalanceId = request.balanceId,
            customerId = request.customerId.takeUnless { it == EMPTY_UUID } ?: balances.byId(request.balanceId)?.customerId ?: EMPTY_UUID,
            kind = PackageWalletEntryKind.Redeemed,
            sessions = -1,
            ticketId = request.ticketId,
            lineItemId = request.lineItemId,
            receiptNo = request.receiptNo,
            employeeId = request.employeeId,
            employeeName = request.employeeName,
            by = request.by,
            occurredAt = request.occurredAt ?: now,
        )).toWriteResult()

    override fun productName(productId: UUID): String? = products?.getById(productId)?.name

    override fun productPrice(productId: UUID): BigDecimal? = products?.getById(productId)?.selling
}
