package com.garnevel.core.provisioning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Talks to `GET/POST /api/lite/back-office-link`. The POST does NOT hand back the URL — it mints a
 * launch code and returns the path to open, which is joined onto the base URL here.
 */
class BackOfficeLinkClient(
    private val http: Call.Factory = defaultHttp,
) {
    private val mapper = ObjectMapper()

    /**
     * Whether the back-office link is available. Any failure (transport, non-200, missing flag)
     * comes back as a failed [Result].
     */
    suspend fun available(baseUrl: String, token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val req = request(baseUrl, token).get().build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.code != 200) error("back-office-link availability: HTTP ${resp.code}")
                val flag = findFieldIgnoreCase(mapper.readTree(body), "available")
                if (!flag.isBoolean) throw IllegalArgumentException("back-office-link availability: no Available flag")
                flag.asBoolean()
            }
        }
    }

    /**
     * Verifies [pin] server-side and mints one launch code. [returnPath], when not blank, is sent
     * as `ReturnUrl`.
     */
    suspend fun mint(baseUrl: String, token: String, pin: String, returnPath: String?): BackOfficeLinkResult =
        withContext(Dispatchers.IO) {
            val body = mapper.createObjectNode().put("Pin", pin).apply {
                if (!returnPath.isNullOrBlank()) put("ReturnUrl", returnPath)
            }
            val req = request(baseUrl, token)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    parseMint(baseUrl, resp.code, resp.body?.string().orEmpty())
                }
            } catch (_: Exception) {
                BackOfficeLinkResult.Failed(null)
            }
        }

    internal fun parseMint(baseUrl: String, code: Int, body: String): BackOfficeLinkResult {
        // Case-insensitive field reads, so the casing of the response does not matter
        val json = runCatching { mapper.readTree(body) }.getOrNull() ?: MissingNode.getInstance()
        val reason = findFieldIgnoreCase(json, "reason").takeIf { it.isTextual }?.asText().orEmpty()
        return when (code) {
            200 -> {
                // Unknown/missing path = a contract we don't understand: never guess a URL, just fail
                val landing = findFieldIgnoreCase(json, "path").takeIf { it.isTextual }?.asText().orEmpty()
                if (landing.startsWith("/") && !landing.startsWith("//")) {
                    BackOfficeLinkResult.Ok(baseUrl.trimEnd('/') + landing)
                } else {
                    BackOfficeLinkResult.Failed(code)
                }
            }
            401 -> if (reason.isEmpty() || reason.equals("WrongPin", ignoreCase = true)) {
                BackOfficeLinkResult.WrongPin
            } else {
                BackOfficeLinkResult.Failed(code)
            }
            409 -> BackOfficeLinkResult.NotAvailable
            429 -> {
                val retry = findFieldIgnoreCase(json, "retryAfterSec")
                BackOfficeLinkResult.TooMany(retry.takeIf { it.canConvertToInt() }?.asInt())
            }
            else -> BackOfficeLinkResult.Failed(code)
        }
    }

    private fun request(baseUrl: String, token: String): Request.Builder =
        Request.Builder()
            .url(baseUrl.trimEnd('/') + PATH)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")

    companion object {
        const val PATH = "/api/lite/back-office-link"

        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
        }
    }

    private fun findFieldIgnoreCase(node: JsonNode, field: String): JsonNode {
        val fields = node.fields()
        while (fields.hasNext()) {
            val entry = fields.next()
            if (entry.key.equals(field, ignoreCase = true)) return entry.value
        }
        return MissingNode.getInstance()
    }
}
