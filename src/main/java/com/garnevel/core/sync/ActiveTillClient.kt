package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.model.OpenTillLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Asks the back office which till a cashier still holds open, for the cashier sign-in guard
 * (see CrossDeviceTillGuard).
 */
class ActiveTillClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Trailing slashes are stripped so appended paths never produce "//".
     */
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /**
     * GET sales-tills/active?cashierId=. [RemoteActiveTill.Found] with the till's number, device,
     * store and their names; [RemoteActiveTill.None] when the server holds no open till for the
     * cashier; [RemoteActiveTill.Unreachable] on any transport, HTTP or parse failure.
     */
    suspend fun lookup(cashierId: UUID): RemoteActiveTill = withContext(Dispatchers.IO) {
        val url = "$base/api/sales-tills/active?cashierId=${URLEncoder.encode(cashierId.toString(), "UTF-8")}"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        runCatching {
            // The 2-second timeout covers the whole call, so a slow server cannot hold up sign-in.
            val res = http.newCall(req).apply { timeout().timeout(2, TimeUnit.SECONDS) }.execute()
            res.use {
                if (!it.isSuccessful) return@withContext RemoteActiveTill.Unreachable
                val root = mapper.readTree(it.body?.string().orEmpty())
                if (!root.findFieldIgnoreCase("found").asBoolean(false)) return@withContext RemoteActiveTill.None
                RemoteActiveTill.Found(
                    deviceId = root.findFieldIgnoreCase("deviceId").uuidOrNull(),
                    tillNo = root.findFieldIgnoreCase("no").asText(""),
                    storeId = root.findFieldIgnoreCase("storeId").uuidOrNull(),
                    location = OpenTillLocation(
                        deviceName = root.findFieldIgnoreCase("deviceName").textOrNull(),
                        branchName = root.findFieldIgnoreCase("branchName").textOrNull(),
                    ),
                )
            }
        }.getOrDefault(RemoteActiveTill.Unreachable)
    }

    private fun JsonNode.textOrNull(): String? =
        if (isMissingNode || isNull) null else asText().ifBlank { null }

    private fun JsonNode.uuidOrNull(): UUID? =
        textOrNull()?.let { runCatching { UUID.fromString(it) }.getOrNull() }

    // Case-insensitive field lookup; MissingNode when the field is absent.
    private fun JsonNode.findFieldIgnoreCase(name: String): JsonNode {
        val fit = this.fields()
        while (fit.hasNext()) {
            val e = fit.next()
            if (e.key.equals(name, ignoreCase = true)) return e.value
        }
        return MissingNode.getInstance()
    }
}
