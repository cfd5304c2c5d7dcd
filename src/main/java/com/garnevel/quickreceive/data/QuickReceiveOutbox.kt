package com.garnevel.quickreceive.data

import android.content.Context
import androidx.room.Room
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.core.stockops.SubmitFailureKind
import org.json.JSONObject

/**
 * Local queue for quick-receive submissions, together with the stored receive
 * draft and the list of receives the back office rejected.
 */
class QuickReceiveOutbox(context: Context, databaseName: String = "quickreceive.db") {

    private val appContext = context.applicationContext

    // Local receive database with every schema migration applied.
    private val db: QuickReceiveDatabase = Room.databaseBuilder(
        appContext, QuickReceiveDatabase::class.java, databaseName,
    ).addMigrations(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
    ).build()

    private val dao = db.dao()

    // Application context wrapped with the stored language preference.
    private val localized: Context
        get() = LanguageController.wrap(appContext, "garnevel.quickreceive.prefs")

    suspend fun saveDraft(payloadJson: String) {
        // A blank payload clears the stored draft instead of saving an empty one.
        if (payloadJson.isBlank()) dao.clearDraft()
        else dao.saveDraft(
            QuickReceiveDraftEntity(
                "active", payloadJson, System.currentTimeMillis()))
    }

    /**
     * Reassemble the draft in bounded chunks. Byte slices are read starting at
     * offset 1 until the stored length is reached or a slice comes back empty,
     * and the collected bytes are decoded as UTF-8.
     */
    suspend fun loadDraft(): String? {
        val total = dao.draftPayloadBytes() ?: return null
        // A length past Int range wraps negative on toInt, and a negative capacity throws, so it
        // is clamped to 0.
        val output = java.io.ByteArrayOutputStream(total.toInt().coerceAtLeast(0))
        // Slices are 1-based, in 512 KiB steps. A 1,200,000-byte draft is read at offsets 1,
        // 524,289 and 1,048,577, and the last slice holds 151,424 bytes.
        var startByte = 1L
        while (startByte <= total) {
            val chunk = dao.draftPayloadSlice(startByte, 524_288)
            // An empty slice ends the read early with the bytes gathered so far; otherwise
            // startByte would never advance and the loop would not end.
            if (chunk == null || chunk.isEmpty()) return output.toString(Charsets.UTF_8.name())
            output.write(chunk)
            startByte += chunk.size
        }
        return output.toString(Charsets.UTF_8.name())
    }
    suspend fun clearDraft() = dao.clearDraft()

    /**
     * Clear every table of the local receive database.
     */
    fun wipe() {
        db.clearAllTables()
    }
    // -- Offline outbox ---------------------------------------------------------

    /**
     * Queue a receive for a later drain and return its goods-receiving id.
     */
    suspend fun enqueue(request: QuickReceiveSubmitRequest): String {
        val id = request.goodsReceivingId.toString()
        dao.enqueue(QuickReceiveOutboxEntity(id, toJson(request).toString(), System.currentTimeMillis()))
        return id
    }

    /**
     * Drain the queue. Success and permanent rejection both remove the row; a
     * permanent rejection is recorded to [rejected] first. Other failures and
     * requests that could not be sent stay queued.
     */
    suspend fun drain(client: StockOpsApiClient): DrainOutcome {
        var allDrained = true
        var rejectedThisPass = 0
        for (entity in dao.queued()) {
            val request = toSubmitRequest(JSONObject(entity.payloadJson))
            when (val result = sendOrNull { client.quickReceive(request) }) {
                // A null result means nothing was sent; the row stays queued and the remaining
                // rows are still tried.
                null -> allDrained = false
                else -> when {
                    result.success -> dao.removeQueued(entity.goodsReceivingId)
                    result.failureKind == SubmitFailureKind.Permanent -> {
                        dao.recordRejected(
                            QuickReceiveRejectedEntity(
                                entity.goodsReceivingId,
                                entity.payloadJson,
                                request.supplierName,
                                result.errorCode,
                                result.error?.takeUnless { it.isBlank() }
                                    ?: "Back office rejected this receive.",
                                System.currentTimeMillis(),
                            ),
                        )
                        // The rejection is recorded before the row is removed, so a stop between
                        // the two steps leaves the receive queued rather than lost.
                        dao.removeQueued(entity.goodsReceivingId)
                        rejectedThisPass++
                    }
                    else -> allDrained = false
                }
            }
        }
        // allDrained is false if any row is still queued after this pass.
        return DrainOutcome(allDrained, rejectedThisPass)
    }

    suspend fun rejected(): List<QuickReceiveRejectedEntity> = dao.rejected()
    suspend fun clearRejected() = dao.clearRejected()
    suspend fun pendingCount(): Int = dao.pendingCount()

}
