package com.garnevel.core.refundapproval

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The refund-approval gate of one device: whether refunds go out as requests, what the back office
 * answered for a receipt, and which approved requests this device has paid.
 *
 * The request client is resolved per call ([client] gives null while the device has no
 * credentials), and [mode] reads the refund-request setting each time it is asked.
 */
class RefundApprovalFlow(
    private val client: () -> RefundRequestClient?,
    private val mode: () -> Boolean,
    internal val paid: PaidRefundApprovals = InMemoryPaidRefundApprovals(),
) {

    /**
     * The approval state of [receiptId]'s refund, built on [previous]. Outside request mode
     * nothing is held; in request mode the latest request for the receipt is looked up.
     */
    suspend fun load(receiptId: UUID, previous: RefundApproval): RefundApproval {
        if (!withContext(Dispatchers.IO) { mode() }) return RefundApproval(mode = false, resolved = true)
        val client = client() ?: return previous.copy(mode = true).unreachable()
        val answer = client.latestForReceipt(receiptId)
        return settle(previous, answer)
    }

    /**
     * Sends the refund request for [lines] of [receipt], made at [till], and answers with the
     * state the back office reported for it.
     */
    suspend fun send(
        requestId: UUID,
        receipt: Receipt,
        till: SalesTill,
        reason: String,
        total: BigDecimal,
        lines: List<RefundRequestLine>,
        previous: RefundApproval,
    ): RefundApproval {
        val done = previous.copy(mode = true, confirming = false)
        val client = client() ?: return done.unreachable()
        val draft = RefundRequestDraft(
            id = requestId,
            receiptId = receipt.receiptId,
            receiptNo = receipt.no,
            tillId = till.salesTillId,
            tillNo = till.no,
            cashierId = till.cashierId,
            cashier = till.cashier.orEmpty(),
            reason = reason,
            refundMethod = null,
            amount = total,
            lines = lines,
        )
        return settle(done, client.submit(draft))
    }

    /**
     * Reserves the payment of the [approved] request under one refund id before the refund is
     * written. The same id is kept across retries, so a refund the server already recorded under
     * it stays payable here; [newId] makes the id the first time.
     */
    suspend fun reservePayout(
        requestId: UUID,
        approved: RefundRequestInfo,
        previous: RefundApproval,
        newId: () -> UUID,
    ): RefundPayout {
        val id = approved.id
        val refundId = withContext(Dispatchers.IO) {
            if (paid.contains(id)) return@withContext null
            (paid.reservedFor(id) ?: newId()).also { paid.reserve(id, it) }
        } ?: return RefundPayout(previous.copy(request = approved.copy(status = "Completed")), null)
        val client = client() ?: return RefundPayout(previous.unreachable(), null)
        val answer = client.reserve(id, refundId)
        return when (answer.outcome) {
            RefundReserveOutcome.RESERVED -> RefundPayout(previous, approved, refundId)
            RefundReserveOutcome.REFUSED -> {
                val request = answer.request?.let { unlessUsed(it) }
                val approval = previous.copy(request = request ?: previous.request)
                RefundPayout(approval, request?.takeIf { it.isApproved && it.id == id }, refundId)
            }
            RefundReserveOutcome.PROBLEM -> RefundPayout(
                previous.answered(RefundRequestAnswer(false, null, false, answer.problem, answer.httpStatus)),
                null,
            )
        }
    }

    /** Records that this device has paid request [id], so it is never paid twice. */
    fun markPaid(id: UUID) {
        paid.add(id)
        paid.release(id)
    }

    /** The open refund requests keyed by receipt; empty when they can't be read. */
    suspend fun openByReceipt(): Map<UUID, RefundRequestInfo> {
        val open = client()?.open() ?: return emptyMap()
        return open.mapValues { unlessUsed(it.value) }
    }

    private suspend fun settle(previous: RefundApproval, answer: RefundRequestAnswer): RefundApproval {
        // A lost answer keeps what was known before; a reached one replaces the request.
        val request = if (answer.reachable) answer.request?.let { unlessUsed(it) } else previous.request
        return previous.copy(
            mode = true,
            request = request,
            resolved = previous.resolved || answer.reachable,
        ).answered(answer)
    }

    companion object {
        /**
         * Whether a refund of [currentTotal] over [requestedQuantities] stays inside the
         * [approval]: no more money than approved, and no line beyond its approved quantity.
         */
        fun check(
            approval: RefundRequestInfo,
            currentTotal: BigDecimal,
            requestedQuantities: Map<UUID, BigDecimal>,
        ): RefundApprovalCheck {
            if (currentTotal > approval.amount) return RefundApprovalCheck.EXCEEDS_AMOUNT
            val outside = requestedQuantities.any { (line, qty) ->
                qty > BigDecimal.ZERO && qty > (approval.quantities[line] ?: BigDecimal.ZERO)
            }
            return if (outside) RefundApprovalCheck.LINES_NOT_APPROVED else RefundApprovalCheck.OK
        }
    }
}
