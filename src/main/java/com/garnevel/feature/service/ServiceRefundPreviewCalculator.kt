package com.garnevel.feature.service

import com.garnevel.core.model.CommissionKind
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionStatus
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ServicePackage
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

/**
 * Pure ledger preview for an item-aware service refund; it mutates no
 * storage.
 */
object ServiceRefundPreviewCalculator {
    fun preview(
        lines: List<LineItem>,
        selections: List<RefundSelection>,
        commissions: List<CommissionRecord>,
        packages: List<ServicePackage>,
        walletsSoldOnTicket: List<CustomerPackageBalance>,
    ): ServiceRefundPreview {
        val linesById = lines.associateBy { it.lineItemId }
        // Selections with a non-positive quantity or an unknown line are dropped here, so their
        // lines are reported as skipped.
        val valid = selections.filter {
            it.quantity.signum() > 0 && linesById.containsKey(it.lineItemId)
        }
        val packageByProduct = packages
            .filter { pkg ->
                pkg.isActive ||
                    walletsSoldOnTicket.any { it.servicePackageId == pkg.servicePackageId }
            }
            .associateBy { it.productId }
        val skipped = ArrayList<UUID>()
        var refund = BigDecimal.ZERO
        val sessions = ArrayList<SessionReturn>()
        val reversals = ArrayList<EarningReversal>()
        val wallets = ArrayList<WalletClosure>()
        for (selection in valid) {
            val line = linesById.getValue(selection.lineItemId)
            // The returned quantity is capped at the line's own quantity.
            val returnedQty = selection.quantity.min(line.quantity)
            // With an allocation, 30.00 of a 120.00 line gives 0.25. Without one, returning 1 of 4
            // units also gives 0.25.
            val share = share(line, returnedQty, selection.allocatedAmount)
            // An allocated amount is refunded as given. Otherwise 120.00 × 0.25 gives 30.00.
            val amount = selection.allocatedAmount
                ?: line.finalAmountAfterTax.multiply(share)
                    .setScale(2, RoundingMode.HALF_EVEN)
            refund += amount
            line.servicePackageBalanceId?.let {
                sessions += SessionReturn(line.lineItemId, it)
            }
            // Each positive earning on the line is reversed by the returned
            // share; paid earnings are flagged for review.
            commissions
                .filter {
                    it.kind == CommissionKind.Earning &&
                        it.lineItemId == line.lineItemId &&
                        it.commissionAmount.signum() > 0
                }
                .forEach { earning ->
                    val amountReversal = earning.commissionAmount
                        .multiply(share)
                        .setScale(2, RoundingMode.HALF_EVEN)
                    // Reversals that round to zero are dropped; for example, 0.01 × 0.25 rounds to
                    // 0.00.
                    if (amountReversal.signum() > 0) {
                        reversals += EarningReversal(
                            lineItemId = line.lineItemId,
                            employeeId = earning.employeeId,
                            amount = amountReversal,
                            alreadyPaid =
                                earning.status == CommissionStatus.Paid,
                        )
                    }
                }
            // Only lines not redeemed from a wallet are checked for sold packages. A wallet does not
            // record its line, so one ticket wallet of that package not yet closed in this preview
            // is closed per returned unit (a part unit counts whole).
            if (line.servicePackageBalanceId == null) {
                packageByProduct[line.productId]?.let { pkg ->
                    val closing = walletsSoldOnTicket
                        .filter { w -> w.servicePackageId == pkg.servicePackageId && wallets.none { it.balanceId == w.customerPackageBalanceId } }
                        .take(returnedQty.setScale(0, RoundingMode.CEILING).toInt())
                    // The line's refund is split evenly over its closed wallets; the last one takes
                    // the rounding remainder, so the closures add up to the refund.
                    val each = if (closing.isEmpty()) amount else amount.divide(BigDecimal(closing.size), 2, RoundingMode.DOWN)
                    closing.forEachIndexed { i, balance ->
                        // Each wallet closed for this package line is
                        // closed with all of its remaining sessions.
                        wallets += WalletClosure(
                            lineItemId = line.lineItemId,
                            balanceId = balance.customerPackageBalanceId,
                            sessionsRemoved =
                                balance.remainingSessions.coerceAtLeast(0),
                            amount = if (i == closing.lastIndex) amount - each.multiply(BigDecimal(i)) else each,
                        )
                    }
                }
            }
        }
        // A line counts as returned if any valid selection names it; duplicate selections each add
        // to the refund.
        val returned = valid.map { it.lineItemId }.toHashSet()
        lines.mapNotNullTo(skipped) { line ->
            if (line.lineItemId !in returned)
                line.lineItemId
            else
                null
        }
        return ServiceRefundPreview(
            refundAmount = refund,
            sessionReturns = sessions,
            reversals = reversals,
            walletClosures = wallets,
            untouchedLineIds = skipped,
        )
    }

    /**
     * The share is clamped to the range 0 to 1 when allocated. A line with no positive quantity
     * gives 0.
     */
    private fun share(
        line: LineItem,
        returned: BigDecimal,
        allocated: BigDecimal?,
    ): BigDecimal =
        if (allocated != null) {
            val total = line.finalAmountAfterTax
            // A free or negative line total makes any allocation a full share, so earnings reverse
            // completely.
            if (total.signum() <= 0)
                BigDecimal.ONE
            else
                allocated.divide(total, MathContext.DECIMAL128)
                    .min(BigDecimal.ONE)
                    .max(BigDecimal.ZERO)
        } else if (line.quantity.signum() <= 0) {
            BigDecimal.ZERO
        } else {
            returned.divide(line.quantity, MathContext.DECIMAL128)
        }
}
