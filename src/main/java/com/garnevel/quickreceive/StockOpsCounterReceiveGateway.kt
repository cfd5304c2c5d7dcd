/*
 * Implements CounterReceiveGateway by passing each call straight to StockOpsApiClient: create
 * opens a counter session for a store and device label, status fetches its snapshot, and cancel
 * cancels it.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.CounterSessionInvitation
import com.garnevel.core.stockops.CounterSessionSnapshot
import com.garnevel.core.stockops.StockOpsApiClient
import java.util.UUID

class StockOpsCounterReceiveGateway(
    private val client: StockOpsApiClient,
) : CounterReceiveGateway {

    override suspend fun create(storeId: UUID, deviceLabel: String): CounterSessionInvitation =
        client.createCounterSession(storeId, deviceLabel)

    override suspend fun status(sessionId: UUID): CounterSessionSnapshot =
        client.getCounterSession(sessionId)

    /**
     * The block body returns Unit, whatever the client call yields.
     */
    override suspend fun cancel(sessionId: UUID) {
        client.cancelCounterSession(sessionId)
    }
}
