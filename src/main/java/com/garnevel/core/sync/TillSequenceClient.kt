/*
 * Calls two GET endpoints of a sales-till service with a bearer token and turns their JSON replies
 * into nullable values. Each method runs on the IO dispatcher with a two-second whole-call
 * timeout. A non-2xx status, a thrown exception or an unusable field all come back as null. A
 * private extension looks up top-level fields case-insensitively for both parsers.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID
import java.util.concurrent.TimeUnit

class TillSequenceClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient()
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /** Fetches the next sequence number for a version day and device; returns null on any failure or a non-positive value. */
    suspend fun nextSequence(versionDay: Int, deviceId: UUID): Int? = withContext(Dispatchers.IO) {
        val url = "$base/api/sales-tills/next-sequence?versionDay=$versionDay&deviceId=$deviceId"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        runCatching {
            // The call timeout is set before execute and covers the whole exchange, including
            // reading the body.
            val res = http.newCall(req).apply { timeout().timeout(2, TimeUnit.SECONDS) }.execute()
            res.use {
                // This exits withContext directly. Because use is inline with a finally block, the
                // response is still closed.
                if (!it.isSuccessful) return@withContext null
                val root: JsonNode = mapper.readTree(it.body?.string().orEmpty())

                // A missing or unparsable field gives 0, so it comes out null, just like zero or
                // negative values.
                val ns = root.findFieldIgnoreCase("nextSequence").asInt(0)
                if (ns > 0) ns else null
            }
        }.getOrNull()
    }
    suspend fun numberForTill(tillId: UUID): String? = withContext(Dispatchers.IO) {
        val url = "$base/api/sales-tills/$tillId"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()

        runCatching {
            val res = http.newCall(req).apply { timeout().timeout(2, TimeUnit.SECONDS) }.execute()
            res.use {
                if (!it.isSuccessful) return@withContext null
                val root = mapper.readTree(it.body?.string().orEmpty())

                // The till's number is only taken when "salesTillId" matches the requested till (fields matched case-insensitively)
                val idNode = root.findFieldIgnoreCase("salesTillId")
                val gotId  = idNode.asText()
                // An absent id reads as empty text and fails this match.
                if (!gotId.equals(tillId.toString(), ignoreCase = true)) return@withContext null

                // A missing or whitespace-only "no" becomes null.
                root.findFieldIgnoreCase("no").asText().ifBlank { null }
            }
        }.getOrNull()
    }

    // case-insensitive field lookup; MissingNode when the field is absent
    private fun JsonNode.findFieldIgnoreCase(name: String): JsonNode {
        // Only an object root has fields. For an array or scalar root, the loop finds nothing. If
        // keys differ only in case, the first one wins.
        val fit = this.fields()
        while (fit.hasNext()) {
            val e = fit.next()
            if (e.key.equals(name, ignoreCase = true)) return e.value
        }
        return MissingNode.getInstance()
    }
}
