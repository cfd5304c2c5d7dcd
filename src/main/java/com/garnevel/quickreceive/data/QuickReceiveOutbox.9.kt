package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import java.util.UUID
import org.json.JSONObject

class QuickReceiveOutbox(
    private val db: QuickReceiveDatabase,
    private val dao: QuickReceiveDao,
) {

    /**
     * Null when the operation has no replacement outbox row.
     */
    internal suspend fun connectedMappingReplacementState(operationId: UUID): String? =
        dao.connectedMappingReplacementOutbox(operationId.toString())?.state

    suspend fun connectedReceipts(accountNo: String): List<ConnectedReceiptEntity> =
        dao.connectedReceipts(accountNo)

    /**
     * Null when no draft is stored for this delivery.
     */
    suspend fun connectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ): String? = dao.connectedReceiptDraft(accountNo, connectionId.toString(), deliveryId.toString())?.payloadJson

    suspend fun saveConnectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
        payloadJson: String,
    ) {
        // Upsert keyed by account, connection and delivery, so saving again replaces the earlier
        // draft, and the timestamp records the latest save.
        dao.upsertConnectedReceiptDraft(
            ConnectedReceiptDraftEntity(
                connectedDeliveryKey(accountNo, connectionId, deliveryId),
                accountNo,
                connectionId.toString(),
                deliveryId.toString(),
                payloadJson,
                System.currentTimeMillis(),
            ),
        )
    }

    suspend fun clearConnectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ) {
        dao.deleteConnectedReceiptDraft(accountNo, connectionId.toString(), deliveryId.toString())
    }

    /**
     * Null when the operation has no outbox row.
     */
    internal suspend fun connectedOutboxState(operationId: UUID): String? =
        dao.connectedOutbox(operationId.toString())?.state

    // No outbox entry means no attempt is scheduled.
    internal suspend fun connectedOutboxNextAttempt(operationId: UUID): Long =
        dao.connectedOutbox(operationId.toString())?.nextAttemptAtMillis ?: Long.MAX_VALUE

    internal suspend fun legacyPendingCount(): Int = dao.legacyPendingCount()

    /**
     * Opening the readable database may create or migrate it, so this call can touch disk on the
     * calling thread.
     */
    internal fun schemaVersion(): Int = db.openHelper.readableDatabase.version

    private fun QuickReceiveSubmitRequest.toJson(): JSONObject = encodeOutboxPayload()

    private fun JSONObject.toSubmitRequest(): QuickReceiveSubmitRequest = decodeOutboxPayload()
}
