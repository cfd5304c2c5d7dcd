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
 * Client for the owner-PIN recovery endpoints:
 * `POST /api/lite/owner-pin/reset/start` (send a code) and `…/reset/finish`
 * (verify the code and set a new PIN), authenticated with a bearer token.
 *
 * Responses are mapped by status code and `reason` (`409` NoEmail/NotAvailable,
 * `429` TooMany, `503` NotSent, `410` Expired, `400` BadPin, others → Failed)
 * so the caller can show the right message.
 */
class OwnerPinResetClient(
    private val http: Call.Factory = defaultHttp,
) {
    private val mapper = ObjectMapper()

    /** Step 1 — ask for recovery. A `null`/blank [language] is left out of the request. */
    suspend fun start(baseUrl: String, token: String, language: String?): OwnerPinResetStartResult =
        withContext(Dispatchers.IO) {
            val body = mapper.createObjectNode().apply {
                // With no language, the body is sent as an empty object "{}".
                if (!language.isNullOrBlank()) put("Language", language)
            }
            try {
                http.newCall(post(baseUrl, token, START_PATH, body.toString())).execute().use { resp ->
                    parseStart(resp.code, resp.body?.string().orEmpty(), resp.header("Retry-After"))
                }
            } catch (e: Exception) {
                // Failed(null) means no HTTP status was received, unlike Failed(code) from a
                // response.
                OwnerPinResetStartResult.Failed(null) // network or I/O error
            }
        }

    /** Step 2 — verify the code and set the new PIN. */
    suspend fun finish(
        baseUrl: String,
        token: String,
        challengeId: String,
        code: String,
        newPin: String,
    ): OwnerPinResetFinishResult = withContext(Dispatchers.IO) {
        val body = mapper.createObjectNode()
            .put("ChallengeId", challengeId)
            .put("Code", code)
            .put("NewPin", newPin)
        try {
            http.newCall(post(baseUrl, token, FINISH_PATH, body.toString())).execute().use { resp ->
                parseFinish(resp.code, resp.body?.string().orEmpty(), resp.header("Retry-After"))
            }
        } catch (e: Exception) {
            OwnerPinResetFinishResult.Failed(null) // network or I/O error
        }
    }

    internal fun parseStart(code: Int, body: String, retryAfterHeader: String? = null): OwnerPinResetStartResult {
        val root = read(body)
        val reason = root.text("reason")
        return when (code) {
            200 -> {
                val id = root.text("challengeId")
                // A 200 without a string challengeId is Failed, since finish cannot be called
                // without it.
                if (id.isBlank()) OwnerPinResetStartResult.Failed(code)
                else OwnerPinResetStartResult.Sent(
                    challengeId = id,
                    sentTo = root.text("sentTo"),
                    resendAfterSec = root.intField("resendAfterSec")?.coerceAtLeast(0) ?: DEFAULT_RESEND_SEC,
                    triesLeft = root.intField("triesLeft"),
                )
            }
            409 -> when {
                reason.equals("NoEmail", true) -> OwnerPinResetStartResult.NoEmail
                reason.equals("NotAvailable", true) -> OwnerPinResetStartResult.NotAvailable
                else -> OwnerPinResetStartResult.Failed(code)
            }
            // The body's retryAfterSec wins over the header. Only a plain integer header is used;
            // an HTTP-date Retry-After gives null. A blank challengeId becomes null.
            429 -> OwnerPinResetStartResult.Wait(
                tooMany = reason.equals("TooMany", true),
                retryAfterSec = root.intField("retryAfterSec")
                    ?: retryAfterHeader?.trim()?.toIntOrNull(),
                challengeId = root.text("challengeId").ifBlank { null },
                sentTo = root.text("sentTo"),
            )
            // An empty reason or NotSent means the code could not be sent.
            503 -> when {
                reason.isEmpty() || reason.equals("NotSent", true) -> OwnerPinResetStartResult.NotSent
                else -> OwnerPinResetStartResult.Failed(code)
            }
            else -> OwnerPinResetStartResult.Failed(code)
        }
    }

    internal fun parseFinish(code: Int, body: String, retryAfterHeader: String? = null): OwnerPinResetFinishResult {
        val root = read(body)
        val reason = root.text("reason")
        return when (code) {
            200 -> {
                // `reset` is read case-insensitively. Only an explicit
                // `"reset": true` is success; anything else is Failed.
                val reset = root.fieldIgnoreCase("reset")
                // A string "true" or a missing field counts as Failed, not Done.
                if (reset.isBoolean && reset.asBoolean()) OwnerPinResetFinishResult.Done
                else OwnerPinResetFinishResult.Failed(code)
            }
            // 401 with an empty reason or WrongCode means the code was wrong.
            401 -> when {
                reason.isEmpty() || reason.equals("WrongCode", true) ->
                    OwnerPinResetFinishResult.WrongCode(triesLeft = root.intField("triesLeft"))
                else -> OwnerPinResetFinishResult.Failed(code)
            }
            // Any 410 is Expired, whatever the reason.
            410 -> OwnerPinResetFinishResult.Expired
            // 400 with reason Pin: the new PIN was rejected.
            400 -> when {
                reason.equals("Pin", true) -> OwnerPinResetFinishResult.BadPin
                else -> OwnerPinResetFinishResult.Failed(code)
            }
            409 -> when {
                reason.equals("PinWeak", true) -> OwnerPinResetFinishResult.PinWeak
                reason.equals("NotAvailable", true) -> OwnerPinResetFinishResult.NotAvailable
                else -> OwnerPinResetFinishResult.Failed(code)
            }
            // 429 takes its retry hint from the body, else from the Retry-After header.
            429 -> OwnerPinResetFinishResult.TooMany(
                retryAfterSec = root.intField("retryAfterSec")
                    ?: retryAfterHeader?.trim()?.toIntOrNull(),
            )
            else -> OwnerPinResetFinishResult.Failed(code)
        }
    }

    /**
     * An empty or unparsable body becomes MissingNode, so every lookup gives "" or null. That is
     * why an empty 503 maps to NotSent and an empty 401 to WrongCode.
     */
    private fun read(body: String): JsonNode = runCatching { mapper.readTree(body) }.getOrNull() ?: MissingNode.getInstance()

    private fun post(baseUrl: String, token: String, path: String, json: String): Request =
        Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()

    /**
     * Non-text values, including numbers and JSON null, read as "", so a missing and a non-string
     * reason are treated alike.
     */
    private fun JsonNode.text(field: String): String = fieldIgnoreCase(field).let { if (it.isTextual) it.asText() else "" }
    /**
     * String numbers like "30" and values outside Int range give null. A fractional number in
     * range is truncated by asInt, so 1.9 becomes 1.
     */
    private fun JsonNode.intField(field: String): Int? = fieldIgnoreCase(field).let { if (it.canConvertToInt() && it.isNumber) it.asInt() else null }

    private fun JsonNode.fieldIgnoreCase(field: String): JsonNode {
        // The first key matching in any case wins. On a non-object or MissingNode there are no
        // fields, so this yields MissingNode.
        fields().forEach { (k, v) -> if (k.equals(field, ignoreCase = true)) return v }
        return MissingNode.getInstance()
    }

    companion object {
        const val START_PATH = "/api/lite/owner-pin/reset/start"
        const val FINISH_PATH = "/api/lite/owner-pin/reset/finish"

        /** Used when the server omits `resendAfterSec`. */
        const val DEFAULT_RESEND_SEC = 60

        /**
         * Built only if some instance uses the default, then shared. callTimeout bounds the whole
         * call including reading the body; on expiry execute throws and the result is
         * Failed(null).
         */
        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        }
    }
}
