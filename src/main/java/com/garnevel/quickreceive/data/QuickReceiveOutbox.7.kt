package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentResult
import com.garnevel.core.stockops.ParcelPhotoUpload
import com.garnevel.core.stockops.StockOpsApiClient
import java.io.File
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class QuickReceiveOutbox(private val dao: QuickReceiveDao) {

    /**
     * Malformed ids are skipped, and duplicates collapse in the set.
     */
    suspend fun pendingParcelShipmentIds(): Set<UUID> =
        dao.pendingParcelShipmentIds().mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }.toSet()

    suspend fun drainParcelStatuses(client: StockOpsApiClient): Boolean =
        drainParcelStatusesWith(client::inboundShipmentReceiveOutcome)

    // Photos are stored by file path; the bytes are read and sent as base64 at replay time.
    private fun readParcelPhotos(paths: List<String>): List<ParcelPhotoUpload> =
        paths.mapNotNull { path ->
            val file = File(path)
            // A missing or empty photo file, or one that fails to read, is left out rather than
            // failing the whole request.
            if (!file.exists() || file.length() == 0L) return@mapNotNull null
            runCatching {
                ParcelPhotoUpload(
                    contentBase64 = Base64.getEncoder().encodeToString(file.readBytes()),
                    fileExt = ".jpg",
                    clientName = file.name
                )
            }.getOrNull()
        }

    internal suspend fun drainParcelStatusesWith(
        sender: suspend (InboundShipmentReceive) -> InboundShipmentResult
    ): Boolean {
        val now = System.currentTimeMillis()
        var retry = false
        dao.parcelStatusReady(now).forEach { row ->
            val payload = row.payloadJson
                .let { runCatching { JSONObject(it) }.getOrNull() }
            val request = payload?.let { runCatching { decodeParcelReceivePayload(it) }.getOrNull() }
                ?.copy(photos = readParcelPhotos(decodeParcelPhotoPaths(payload)))
            // A payload that fails to parse or decode is deleted rather than retried, so it cannot
            // block later rows.
            if (request == null) {
                dao.deleteParcelStatusOutbox(row.operationId); return@forEach
            }
            val outcome = sendOrNull { sender(request) }
            when {
                // No outcome means no response. The attempt count goes up and the next try is set
                // from that new count, relative to the same `now` used to pick ready rows.
                outcome == null -> {
                    dao.updateParcelStatusOutbox(
                        row.operationId,
                        "RetryAt",
                        row.attemptCount + 1,
                        now + retryDelay(row.attemptCount + 1),
                        "Network unavailable"
                    )
                    retry = true
                }
                outcome.success -> dao.deleteParcelStatusOutbox(row.operationId)
                else -> {
                    // Rejected: dropped without retry
                    dao.deleteParcelStatusOutbox(row.operationId)
                }
            }
        }
        // True only when no row was rescheduled; rejected and undecodable rows are deleted and
        // still count as drained.
        return !retry
    }

    suspend fun drainConnectedMappingReplacements(
        client: StockOpsApiClient,
        accountNo: String
    ): ConnectedDrainOutcome = drainConnectedMappingReplacementsWith(accountNo, client::deleteConnectedProductMapping)

}
