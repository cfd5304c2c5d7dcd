/*
 * Uploads an account's pending cash drawer audit events for one device, one POST per event, on the
 * IO dispatcher. Each event becomes a JSON object with fixed capitalized keys and is sent with a
 * bearer token. An event counts as uploaded only when the response echoes its id and a revision at
 * least as high as its own; the store then marks that revision uploaded. Any HTTP error or bad
 * acknowledgement throws IOException and ends the loop, but events marked before it stay marked.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.data.CashDrawerEventStore
import com.garnevel.core.model.CashDrawerEvent
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class CashDrawerEventUploader(
    private val store: CashDrawerEventStore,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Returns how many events this call uploaded. The blocking OkHttp execute runs here because of
     * Dispatchers.IO, and events go out in the order pending returns them.
     */
    suspend fun drain(baseUrl: String, token: String, deviceId: UUID, accountNo: String): Int = withContext(Dispatchers.IO) {
        var uploaded = 0
        // Pending events are fetched per account and then narrowed to this device, so other
        // devices' events on the same account are left alone.
        for (event in store.pending(accountNo).filter { it.deviceId == deviceId }) {
            // A linked map keeps the JSON keys in this order, and absent optional values are sent
            // as JSON null.
            val payload = linkedMapOf(
                "CashDrawerEventId" to event.cashDrawerEventId.toString(),
                "AccountNo" to event.accountNo,
                "StoreId" to event.storeId.toString(),
                "DeviceId" to event.deviceId.toString(),
                "SalesTillId" to event.salesTillId.toString(),
                "CashierId" to event.cashierId.toString(),
                "ApprovedById" to event.approvedById?.toString(),
                "Trigger" to event.trigger,
                "OperationId" to event.operationId,
                "ReasonCode" to event.reasonCode,
                "Note" to event.note,
                "RequestedAt" to event.requestedAt.toString(),
                "HardwareTarget" to event.hardwareTarget,
                "CommandAcceptedAt" to event.commandAcceptedAt?.toString(),
                "OpenedAt" to event.openedAt?.toString(),
                "ClosedAt" to event.closedAt?.toString(),
                "ClosureConfirmation" to event.closureConfirmation,
                "Outcome" to event.outcome,
                "Error" to event.error,
                "Revision" to event.revision,
                "CommandOutcome" to event.commandOutcome,
            )
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/terminal-cash-drawer/events")
                .header("Authorization", "Bearer $token")
                .post(ObjectMapper().writeValueAsString(payload).toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Drawer audit upload failed: HTTP ${response.code}")
                val acknowledgement = try {
                    // A missing body is read as empty text. Jackson's parse errors are
                    // IOExceptions, so they are caught below.
                    ObjectMapper().readTree(response.body?.string().orEmpty())
                } catch (cause: IOException) {
                    throw IOException("Drawer audit upload returned an invalid acknowledgement", cause)
                }
                // Either key casing is accepted. A non-text value or text that is not a UUID
                // yields null, and the check below then rejects it.
                val acknowledgedId = (acknowledgement?.get("cashDrawerEventId") ?: acknowledgement?.get("CashDrawerEventId"))
                    ?.takeIf(JsonNode::isTextual)
                    ?.asText()
                    ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                // Only an integral number that fits in an Int counts, so 3.0 or "3" yield null and
                // the upload fails.
                val acknowledgedRevision = (acknowledgement?.get("revision") ?: acknowledgement?.get("Revision"))
                    ?.takeIf { it.isIntegralNumber && it.canConvertToInt() }
                    ?.asInt()
                // The server must echo this event's id and at least its revision before it counts as uploaded.
                if (acknowledgedId != event.cashDrawerEventId || acknowledgedRevision == null || acknowledgedRevision < event.revision) {
                    throw IOException("Drawer audit upload did not acknowledge this event revision")
                }
                // The event is marked only after the acknowledgement passes, so a failed event
                // stays pending for the next drain.
                store.markUploaded(event.cashDrawerEventId, event.revision)
            }
            uploaded++
        }
        uploaded
    }
}
