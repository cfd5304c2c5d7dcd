package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.StockOpsApiClient
import java.math.BigDecimal

class QuickReceiveOutbox(private val dao: QuickReceiveDao) {

    /**
     * Checks a connected confirmation against the cached "Issued"/"InTransit" delivery:
     * cached delivery present and receivable, revision id + stamp match, the complete unique
     * cached line set, matching product and declared quantity per line, and no negative
     * accepted quantity. Returns the cached lines once every check passes.
     */
    private suspend fun validateConnectedSnapshot(
        request: ConnectedReceiptSubmitRequest
    ): List<ConnectedDeliveryLineEntity> {
        val key = connectedDeliveryKey(request.accountNo, request.connectionId, request.deliveryId)
        val delivery = dao.connectedDelivery(
            key, request.accountNo, request.connectionId.toString(), request.deliveryId.toString()
        )
        require(delivery != null && delivery.status in setOf("Issued", "InTransit")) {
            "A cached receivable connected delivery is required before confirmation."
        }
        // Both the numeric revision and the revision id must agree.
        require(
            delivery.deliveryRevision == request.deliveryRevision &&
                delivery.deliveryRevisionId == request.deliveryRevisionId.toString()
        ) { "The cached delivery revision does not match this receipt." }

        val cachedLines = dao.connectedDeliveryLines(
            request.accountNo, request.connectionId.toString(), request.deliveryId.toString()
        )
        // The submitted lines must cover the cached set exactly, each line once.
        require(cachedLines.size == request.lines.size) {
            "The complete cached delivery line set is required."
        }
        // With sizes already equal, this rejects a repeated id standing in for a missing one. For
        // example, cached {A, B} against submitted {A, A} passes the size check but fails here.
        require(request.lines.map { it.deliveryLineId }.distinct().size == request.lines.size) {
            "The complete cached delivery line set is required."
        }
        for (line in request.lines) {
            // Zero is allowed, so a line may be accepted as none received.
            require(line.acceptedQuantity >= BigDecimal.ZERO) { "Accepted quantity cannot be negative." }
            // singleOrNull also yields null when the cache holds this id twice, so duplicated
            // cached lines fail too.
            val cached = cachedLines.singleOrNull { it.deliveryLineId == line.deliveryLineId.toString() }
            // compareTo is used instead of equals so that values differing only in scale still
            // match, e.g. a cached "5.00" against a declared 5.0.
            require(
                cached != null &&
                    cached.vendorProductId == line.vendorProductId.toString() &&
                    BigDecimal(cached.declaredQuantity).compareTo(line.declaredQuantity) == 0
            ) { "A receipt line does not match the cached immutable delivery snapshot." }
        }
        return cachedLines
    }

    /** Drains pending connected receipts through the given client. */
    suspend fun drainConnected(client: StockOpsApiClient, accountNo: String): ConnectedDrainOutcome =
        drainConnectedWith(accountNo) { request -> client.submitConnectedReceipt(request) }
}
