/*
 * Declares the storage operations the coordinator relies on: package and balance lookups, counted
 * issuance, and idempotent redemption with replay.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.ServicePackage
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

interface ServicePackagePort {
    fun activePackages(): List<ServicePackage>
    fun balancesForCustomer(customerId: UUID): List<CustomerPackageBalance>
    fun balanceById(id: UUID): CustomerPackageBalance?
    fun issuedCount(ticketId: UUID, packageId: UUID, customerId: UUID): Int
    /**
     * sequence is the zero-based index of this balance among those issued for one ticket and
     * package.
     */
    fun issue(candidate: CustomerPackageBalance, sequence: Int): CustomerPackageBalance
    fun replay(request: PackageRedemptionRequest): PackageWriteResult?
    fun redeem(request: PackageRedemptionRequest, now: OffsetDateTime): PackageWriteResult
    /**
     * Defaults leave service names null and single prices zero in issued balances.
     */
    fun productName(productId: UUID): String? = null
    fun productPrice(productId: UUID): BigDecimal? = null
}
