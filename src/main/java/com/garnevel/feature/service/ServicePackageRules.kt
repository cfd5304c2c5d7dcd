package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PackageStatus
import com.garnevel.core.model.ServicePackage

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Service-package pure rules.
 *
 * Sale: only lines of active package products are intercepted (never a package whose product is
 * its own service product). Apply: converts a line into a $0 wallet payment, snapshotting the
 * pre-apply unit price for release.
 */
object ServicePackageRules {

    /** Lines that are the ACTUAL sale of a configured package product. */
    fun packageSaleLines(lines: List<LineItem>, packages: List<ServicePackage>): List<LineItem> {
        // A package whose product is also its own service product is never treated as a sale, so
        // selling it is never intercepted.
        val packageProducts = packages.filter { it.isActive && it.productId != it.serviceProductId }
            .map { it.productId }.toSet()
        return lines.filter {
            // Lines already carrying a balance are redemptions, and zero or negative quantities
            // are excluded, so neither counts as a package sale.
            it.servicePackageBalanceId == null &&
                it.quantity.signum() > 0 &&
                it.productId in packageProducts
        }
    }

    /** Package-product lines still needing a customer pick on a guest cart. */
    fun linesNeedingCustomer(
        lines: List<LineItem>,
        packages: List<ServicePackage>,
        customerId: UUID?,
    ): List<LineItem> =
        if (customerId != null && customerId != EMPTY_UUID) emptyList()
        else packageSaleLines(lines, packages)

    /** Number of lines reserving the given balance. */
    fun reserved(lines: List<LineItem>, balanceId: UUID): Int =
        lines.count { it.servicePackageBalanceId == balanceId }

    /** Reservation-accurate capacity: remaining sessions minus lines already reserving the balance. */
    fun available(balance: CustomerPackageBalance, openLines: List<LineItem>): Int =
        balance.remainingSessions - reserved(openLines, balance.customerPackageBalanceId)

    /**
     * The packaged lines not covered by their balance's remaining sessions. Grouped per balance;
     * a missing or unusable balance covers none of its lines.
     */
    fun linesWithoutSession(
        lines: List<LineItem>,
        balanceOf: (UUID) -> CustomerPackageBalance?,
        now: OffsetDateTime,
    ): List<LineItem> = lines
        .filter { it.servicePackageBalanceId != null }
        .groupBy { requireNotNull(it.servicePackageBalanceId) }
        .flatMap { (id, packaged) ->
            val balance = balanceOf(id)
            // Per balance, the first remainingSessions lines are covered and the rest returned;
            // for example, 3 lines on 2 sessions return the third. The coercion keeps drop from
            // throwing on a negative count.
            if (balance == null || !isUsable(balance, now)) packaged
            else packaged.drop(balance.remainingSessions.coerceAtLeast(0))
        }

    /** Converts a sale line into the wallet payment: $0 price and discount, original unit price and discount snapshotted. */
    fun applyToLine(line: LineItem, balance: CustomerPackageBalance): PackageAppliedLine {
        // Keeping an existing snapshot means re-applying an already-zeroed line does not overwrite
        // the original price or discount with zero.
        val converted = line.copy(
            unitPrice = BigDecimal.ZERO,
            discount = BigDecimal.ZERO,
            servicePackageBalanceId = balance.customerPackageBalanceId,
            servicePackageId = balance.servicePackageId,
            servicePackageOriginalUnitPrice = line.servicePackageOriginalUnitPrice
                ?: line.unitPrice,
            servicePackageOriginalDiscount = line.servicePackageOriginalDiscount
                ?: line.discount,
        )
        return PackageAppliedLine(
            line = converted,
            provenance = PackageProvenance(
                balanceId = balance.customerPackageBalanceId,
                packageId = balance.servicePackageId,
                originalUnitPrice = line.servicePackageOriginalUnitPrice ?: line.unitPrice,
            ),
        )
    }

    /** Restores a line's pre-apply unit price and discount and clears its package fields. */
    fun releaseOnLine(line: LineItem): LineItem = if (line.servicePackageBalanceId == null) line
        else line.copy(
            unitPrice = line.servicePackageOriginalUnitPrice ?: line.unitPrice,
            discount = line.servicePackageOriginalDiscount ?: line.discount,
            servicePackageBalanceId = null,
            servicePackageId = null,
            servicePackageOriginalUnitPrice = null,
            servicePackageOriginalDiscount = null,
            servicePackageOperationId = null,
            servicePackageExpectedUsedSessions = null,
        )

    /** Usable = Active, with sessions left, and not expired. */
    fun isUsable(balance: CustomerPackageBalance, now: OffsetDateTime): Boolean =
        balance.status == PackageStatus.Active && balance.remainingSessions > 0 &&
            balance.expiryDate.let { it == null || !it.isBefore(now) }

    /** True when `line` may carry `balance` given the ticket's other open lines (quantity must be 1). */
    fun canApply(
        balance: CustomerPackageBalance,
        line: LineItem,
        openLines: List<LineItem>,
    ): Boolean {
        // compareTo ignores scale, so a quantity of 1.00 passes where equals would fail.
        if (line.quantity.compareTo(BigDecimal.ONE) != 0) return false
        // A line already holding this balance is counted in its reservations, so no capacity check
        // is needed.
        if (line.servicePackageBalanceId == balance.customerPackageBalanceId) return true
        // The line itself is left out so its own reservation of this balance is never counted
        // against it.
        return available(balance, openLines.filter { it.lineItemId != line.lineItemId }) > 0
    }
}
