/*
 * Keeps an audit's local state in a Room database: one draft payload stored under a fixed id, plus
 * an outbox of finished sessions stored as JSON. enqueue writes each session as JSON keyed by its
 * session id. drain reads every queued row back, rebuilds the submit object and posts it, removing
 * only the rows the client reports as successful. The private JSON extensions at the end are a
 * round-trip pair, so a field added to one must also be added to the other.
 */
package com.garnevel.stockaudit.data

import android.content.Context

import androidx.room.Room

import com.garnevel.core.stockops.AuditLineSubmit
import com.garnevel.core.stockops.AuditPurpose
import com.garnevel.core.stockops.AuditSessionSubmit
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.core.stockops.VarianceReason

import org.json.JSONArray
import org.json.JSONObject

/** Single in-progress draft row id. */
private const val ActiveDraftId = "active"

class AuditOutbox(context: Context) {
    /**
     * The application context is used so the database does not hold on to whichever Context was
     * passed in.
     */
    private val db = Room.databaseBuilder(
        context.applicationContext, AuditDatabase::class.java, "stockaudit.db",
    ).build()
    private val dao = db.dao()

    // --- single active draft ---

    suspend fun saveDraft(payloadJson: String) {
        // A blank payload clears the stored draft instead of saving an empty one.
        if (payloadJson.isBlank()) return dao.clearDraft()
        // Every save uses the same ActiveDraftId key, so there is only one draft key at any time.
        dao.saveDraft(AuditDraftEntity(ActiveDraftId, payloadJson, System.currentTimeMillis()))
    }

    suspend fun loadDraft(): String? = dao.loadDraft()?.payloadJson

    suspend fun clearDraft() = dao.clearDraft()

    /// Drop EVERYTHING local about the audit (draft + queue).
    fun wipe() = db.clearAllTables()

    /**
     * Queue a finished session for upload, keyed by the session's own id.
     */
    suspend fun enqueue(request: AuditSessionSubmit): String {
        // The primary key is the session id, so queuing the same session again targets the same
        // row.
        dao.enqueue(
            AuditOutboxEntity(request.auditSessionId.toString(), request.toJson().toString(), System.currentTimeMillis())
        )
        return request.auditSessionId.toString()
    }

    /**
     * Try to send every queued session. Succeeded ones are removed; failures stay for the next
     * attempt. Returns true only when the queue is now empty.
     */
    suspend fun drain(client: StockOpsApiClient): Boolean {
        var allClear = true
        for (row in dao.queued()) {
            // Rebuilds the request from the JSON that toJson wrote at enqueue time.
            val request = JSONObject(row.payloadJson).toSessionSubmit()
            // A thrown exception, a null result and success false all count as failure, and the
            // row stays queued.
            val ok = runCatching { client.postSession(request) }.getOrNull()?.success == true
            // With three rows where only the second fails, the first and third are removed and
            // drain returns false.
            if (ok) dao.removeQueued(row.auditSessionId) else allClear = false
        }
        return allClear
    }

    suspend fun pendingCount(): Int = dao.pendingCount()

    // --- JSON (de)serialization ---

    private fun AuditSessionSubmit.toJson(): JSONObject = JSONObject()
        .put("auditSessionId", auditSessionId.toString())
        .put("storeId", storeId?.toString())
        .put("location", location)
        .put("purpose", purpose.name)
        .put("note", note)
        .put("auditedBy", auditedBy)
        .put("startedAt", startedAt.toString())
        .put("categories", JSONArray(categories))
        .put(
            "lines", JSONArray(lines.map { l ->
                JSONObject()
                    .put("barcode", l.barcode)
                    .put("productId", l.productId?.toString())
                    .put("countedUnit", l.countedUnit.toPlainString())
                    .put("computedStock", l.computedStock.toPlainString())
                    .put("reason", l.reason?.name)
                    .put("note", l.note)
            })
        )

    /**
     * Fields with fallbacks never fail the parse: an unknown purpose becomes Periodic, a blank
     * startedAt becomes now, missing counts become zero and an unknown reason becomes null.
     * auditSessionId, categories and lines have no fallback.
     */
    private fun JSONObject.toSessionSubmit(): AuditSessionSubmit = AuditSessionSubmit(
        auditSessionId = java.util.UUID.fromString(getString("auditSessionId")),
        storeId = optStringOrNull("storeId")?.let(java.util.UUID::fromString),
        location = optString("location"),
        purpose = runCatching { AuditPurpose.valueOf(optString("purpose")) }.getOrDefault(AuditPurpose.Periodic),
        categories = getJSONArray("categories").strings(),
        note = optStringOrNull("note"),
        auditedBy = optString("auditedBy"),
        startedAt = optString("startedAt").takeIf { it.isNotBlank() }
            ?.let(java.time.OffsetDateTime::parse) ?: java.time.OffsetDateTime.now(),
        lines = getJSONArray("lines").objects { l ->
            AuditLineSubmit(
                barcode = l.optString("barcode"),
                productId = l.optStringOrNull("productId")?.let(java.util.UUID::fromString),
                countedUnit = java.math.BigDecimal(l.optString("countedUnit", "0")),
                computedStock = java.math.BigDecimal(l.optString("computedStock", "0")),
                reason = l.optStringOrNull("reason")?.let { runCatching { VarianceReason.valueOf(it) }.getOrNull() },
                note = l.optStringOrNull("note"),
            )
        },
    )

    /**
     * org.json's put with a null value drops the key, and optString returns empty for a missing
     * key. So a missing key, JSON null and a blank string all come back as null here.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
    private fun <T> JSONArray.objects(mapper: (JSONObject) -> T): List<T> =
        (0 until length()).map { mapper(getJSONObject(it)) }
}
