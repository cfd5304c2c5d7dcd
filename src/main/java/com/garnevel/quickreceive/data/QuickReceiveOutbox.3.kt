package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult

// Online reconciliation path: journaling a connected receipt, then reconciling the outbox
// entry and draining it through a caller-supplied sender.
class QuickReceiveOutbox(private val dao: QuickReceiveDao) {
    suspend fun journalConnectedOnline(request: ConnectedReceiptSubmitRequest): String {
        // At least one line must carry a productId or createProduct choice; otherwise this throws
        // IllegalArgumentException before anything is read or written.
        require(request.lines.any { it.productId != null || it.createProduct != null }) {
            "Online reconciliation is reserved for a new retailer mapping choice."
        }
        val payload = encodeConnectedReceiptPayload(request).toString()
        val hash = connectedPayloadHash(payload)
        val operationId = request.operationId.toString()
        // A replay of the same operation returns its recorded state; a different payload is rejected.
        val existing = dao.connectedReceipt(operationId)
        if (existing != null) {
            require(existing.payloadHash == hash) {
                "Operation id is already bound to a different connected receipt payload."
            }
            return existing.state
        }
        // A delivery already journaled under a different operation id is rejected, so one
        // connection delivery is never received twice.
        require(
            dao.connectedReceiptForDelivery(
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
            ) == null
        ) {
            "This connected delivery has already been received or is awaiting recovery."
        }
        validateConnectedSnapshot(request)
        val now = System.currentTimeMillis()
        // The receipt row and its outbox entry share the operation id, hash and payload, and both
        // start in "OnlineReconcile" with zero attempts.
        dao.journalConnectedOnline(
            ConnectedReceiptEntity(
                operationId,
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
                hash,
                payload,
                "OnlineReconcile",
                null,
                null,
                null,
                null,
                now,
                null,
            ),
            ConnectedReceiveOutboxEntity(
                operationId,
                request.accountNo,
                connectedAggregateKey(request.accountNo, request.connectionId, request.deliveryId),
                1,
                hash,
                payload,
                "OnlineReconcile",
                0,
                now,
                null,
                now,
            ),
        )
        return "OnlineReconcile"
    }

    internal suspend fun reconcileConnectedOnlineWith(
        request: ConnectedReceiptSubmitRequest,
        sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    ): String = reconcileConnectedOnlineDetailed(request, sender).state

    internal suspend fun reconcileConnectedOnlineDetailed(
        request: ConnectedReceiptSubmitRequest,
        sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    ): ConnectedOnlineReconcileOutcome {
        val journaled = journalConnectedOnline(request)
        // Already finished operations are reported without another send.
        if (journaled == "Synced" || journaled == "NeedsAttention") {
            return ConnectedOnlineReconcileOutcome(journaled, null)
        }
        val outbox = requireNotNull(dao.connectedOutbox(request.operationId.toString()))
        // Resets the state to "OnlineReconcile" and refreshes the timestamp, keeping the attempt
        // count and last error.
        dao.updateConnectedOutbox(
            outbox.operationId,
            "OnlineReconcile",
            outbox.attemptCount,
            System.currentTimeMillis(),
            outbox.error,
        )
        var detail: String? = null
        // The drain may send other pending entries for the account too; only this operation's
        // exception message is kept as detail, and it is rethrown so the drain still sees the
        // failure.
        drainConnectedWith(request.accountNo) { pending ->
            try {
                sender(pending)
            } catch (exception: Exception) {
                if (pending.operationId == request.operationId) detail = exception.message
                throw exception
            }
        }
        // If the outbox row is gone after draining, the outcome is reported as "NeedsAttention".
        val state = dao.connectedOutbox(request.operationId.toString())?.state ?: "NeedsAttention"
        return ConnectedOnlineReconcileOutcome(state, detail)
    }
}
