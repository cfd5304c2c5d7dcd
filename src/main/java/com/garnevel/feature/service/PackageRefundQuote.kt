package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance
import java.math.BigDecimal
import java.math.RoundingMode

object PackageRefundQuote {

    /**
     * Option amounts, each capped at what is left unrefunded so a repeat refund can never exceed
     * the package. Computed with decimal arithmetic:
     * - `UnusedSessions` = `pricePaid × unused / total`
     * - `UsedAtSinglePrice` = `pricePaid - singlePrice × used`
     * - `Everything` = full package price
     */
    fun options(balance: CustomerPackageBalance): List<PackageRefundOption> {
        val total = balance.totalSessions.coerceAtLeast(0)
        // Clamped to 0..total so unused is never negative, even if usedSessions overshoots the
        // total.
        val used = balance.usedSessions.coerceIn(0, total)
        val unused = total - used
        val refunded = balance.refundedAmount.max(BigDecimal.ZERO)
        // With no sessions the per-session price is zero, so UnusedSessions yields 0 rather than
        // dividing by zero.
        val perSession = if (total > 0) {
            // Ten places keep precision until capped() rounds: 100.00 over 3 sessions with 2
            // unused gives 66.6666666666, then 66.67.
            balance.pricePaid.divide(BigDecimal(total), 10, RoundingMode.HALF_EVEN)
        } else {
            BigDecimal.ZERO
        }
        return buildList {
            add(PackageRefundOption(PackageRefundBasis.UnusedSessions, capped(balance, refunded, perSession.multiply(BigDecimal(unused)))))
            // Omitted without a positive single price, so amount() returns 0 for this basis.
            if (balance.singlePrice.signum() > 0) {
                add(
                    PackageRefundOption(
                        PackageRefundBasis.UsedAtSinglePrice,
                        capped(balance, refunded, balance.pricePaid - balance.singlePrice.multiply(BigDecimal(used))),
                    ),
                )
            }
            add(PackageRefundOption(PackageRefundBasis.Everything, capped(balance, refunded, balance.pricePaid), ownerOnly = true))
        }
    }

    /**
     * Keeps each amount between 0 and pricePaid minus refunded: paid 100, refunded 40 caps
     * Everything at 60.00.
     */
    private fun capped(balance: CustomerPackageBalance, refunded: BigDecimal, amount: BigDecimal): BigDecimal =
        amount.max(BigDecimal.ZERO).min((balance.pricePaid - refunded).max(BigDecimal.ZERO)).setScale(2, RoundingMode.HALF_EVEN)

    /** Chosen option's amount, or 0 when the basis does not apply to this package. */
    fun amount(balance: CustomerPackageBalance, basis: PackageRefundBasis): BigDecimal =
        options(balance).firstOrNull { it.basis == basis }?.amount ?: BigDecimal.ZERO
}
