package com.garnevel.core.posui.receipts

import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.TillClosurePaymentSummary
import com.garnevel.core.model.TillTotals
import java.math.BigDecimal
import java.util.UUID

object AppOrderSessionTotals {

    /**
     * Folds [receipts]' claimed AppOrder takings into [base] as a supplement: each payment
     * type becomes its own [TillClosurePaymentSummary], and [TillTotals.totalCollected] and
     * [TillTotals.transactionCount] both grow by what the app orders add. Any [orderIds]
     * that have no matching (or qualifying) [AppOrderReceipt] simply contribute nothing.
     */
    fun add(base: TillTotals, receipts: List<AppOrderReceipt>, orderIds: Set<UUID>): TillTotals {
        // distinctBy runs after the filters, so each orderId counts once, by its first qualifying
        // receipt; a counter, pending or unknown-type entry before it doesn't hide it.
        val qualifying = receipts
            .filterNot { it.counter }
            .filter { it.orderId in orderIds }
            .filter { it.status !in listOf("Pending", "Cancelled", "Rejected") }
            .filter { it.paymentType in listOf("DuitNowQr", "PromptPayQr", "BankTransfer", "Qr") }
            .distinctBy { it.orderId }

        // One summary per payment type, in first-seen order. For example, DuitNowQr receipts of
        // 10.00 and 5.50 become a single APP_ORDER_DuitNowQr entry of 15.50.
        val qrSummaries = qualifying.groupBy { it.paymentType }.map { (type, group) ->
            val total = group.fold(BigDecimal.ZERO) { sum, r -> sum + r.amount }
            TillClosurePaymentSummary(
                code = "APP_ORDER_$type",
                name = type,
                amount = total,
                paymentChannel = if (type == "BankTransfer") PaymentChannel.Manual else PaymentChannel.QR,
            )
        }

        // The count grows by receipts, not summaries. With nothing qualifying, base comes back
        // with equal values.
        return base.copy(
            totalCollected = base.totalCollected + qrSummaries.fold(BigDecimal.ZERO) { sum, s -> sum + s.amount },
            payments = base.payments + qrSummaries,
            transactionCount = base.transactionCount + qualifying.size,
        )
    }
}
