/*
 * Posts one MessagePack drain batch and maps the HTTP result to a DrainOutcome. The order of
 * checks matters: a 409 is tried as a refund conflict first, then other non-2xx statuses become
 * rejections, and only then is the success body decoded. On success, closed tills are reported to
 * DrainNotices before the outcome returns. The top-level describeErrorBody and its private helpers
 * reduce an error body of any content type to one short line, which becomes the rejection detail.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.msgpack.core.MessagePack
import org.msgpack.value.ValueType

/**
 * OkHttp-backed [DrainTransport]: POSTs a pre-encoded MessagePack batch to
 * `{baseUrl}/api/terminal-sync/drain` under the bearer token and classifies the outcome —
 * success carries the closed till numbers + the superseded stock-take count; a 409 carries a
 * closed-till refund conflict; a socket timeout needs a later reconcile; any other I/O failure is
 * a rejection.
 *
 * The injected [OkHttpClient] is rebuilt with explicit connect/read timeouts. Blocking `execute()`
 * runs on `Dispatchers.IO` via `withContext`.
 */
class OkHttpDrainTransport(
    baseUrl: String,
    private val token: String,
    http: OkHttpClient = OkHttpClient(),
) : DrainTransport {

    /** Bounded connect/read timeouts so a hung socket can't stall the drain forever. */
    internal val http: OkHttpClient = http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val trimmed: String = baseUrl.trimEnd('/')
    private val endpoint: String = "$trimmed/api/terminal-sync/drain"
    private val msgpack = "application/x-msgpack".toMediaType()

    override suspend fun drain(batch: ByteArray): DrainOutcome = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(endpoint)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/x-msgpack")
            .post(batch.toRequestBody(msgpack))
        val request = builder.build()

        // SocketTimeoutException is a subclass of IOException, so its catch must come first;
        // otherwise timeouts would be reported as plain rejections.
        try {
            http.newCall(request).execute().use { response ->
                if (response.code == 409) {
                    // A failure while reading the body becomes null instead of escaping.
                    val conflictBody = runCatching { response.body?.bytes() }.getOrNull()
                    val conflict = conflictBody?.let { com.garnevel.core.wire.decodeClosedTillRefundConflict(it) }
                    // If the conflict body is absent or does not decode, the 409 is still
                    // reported, as a rejection carrying whatever detail the body yields.
                    if (conflict != null) {
                        return@use DrainOutcome.conflict(conflict)
                    }
                    return@use DrainOutcome.rejected(409, describeErrorBody(response.header("Content-Type"), conflictBody))
                }

                if (!response.isSuccessful) {
                    val errorBody = runCatching { response.body?.bytes() }.getOrNull()
                    return@use DrainOutcome.rejected(
                        response.code,
                        describeErrorBody(response.header("Content-Type"), errorBody),
                    )
                }

                val responseBody = response.body?.bytes()
                val result = responseBody?.let { com.garnevel.core.wire.decodeTerminalSyncResult(it) }
                // A 2xx response whose body is missing, undecodable or marked unsuccessful is
                // rejected with that 2xx code and the server's non-blank error message, if any.
                if (result != null && result.success) {
                    if (result.closedTillNos.isNotEmpty()) {
                        DrainNotices.reportClosedTills(result.closedTillNos)
                    }
                    DrainOutcome.ok(
                        superseded = result.supersededStockTakeCount,
                        closedTillNos = result.closedTillNos,
                    )
                } else {
                    DrainOutcome.rejected(response.code, result?.errorMessage?.takeIf { it.isNotBlank() })
                }
            }
        } catch (_: SocketTimeoutException) {
            // A timeout leaves the server state unknown: flag the batch for a later reconcile.
            DrainOutcome(false, timedOut = true)
        } catch (_: IOException) {
            // Code 0 marks a failure where no HTTP status was received.
            DrainOutcome.rejected(0)
        }
    }
}

/** Upper bound on the length of a described error detail. */
const val ERROR_DETAIL_MAX_CHARS = 240

private val errorBodyMapper = ObjectMapper()

/**
 * Extracts a concise server message from an error response body, choosing
 * the decoding by content type (MessagePack, JSON, HTML title or plain text).
 */
fun describeErrorBody(contentType: String?, body: ByteArray?): String? {
    if (body == null || body.isEmpty()) return null
    val mediaType = contentType.orEmpty().lowercase(Locale.ROOT)
    // The text is decoded once and shared by the JSON, HTML and plain-text branches.
    val text = runCatching { String(body, Charsets.UTF_8) }.getOrNull() ?: return null
    // Content types are matched by lowercase substring, and the order decides ties: "text/html;
    // charset=utf-8" hits the html branch before the text/ branch, and "application/problem+json"
    // hits json. An unknown type yields null.
    val raw = when {
        "msgpack" in mediaType -> describeMessagePackError(body)
        "json" in mediaType -> describeJsonError(text)
        "html" in mediaType -> Regex(
            pattern = "<title>(.*?)</title>",
            option = RegexOption.IGNORE_CASE,
        ).find(text)?.groupValues?.get(1)
        mediaType.startsWith("text/") -> text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        else -> null
    } ?: return null
    // Whitespace runs collapse to single spaces, so "Bad\n  request" becomes "Bad request". The
    // result is then capped at ERROR_DETAIL_MAX_CHARS, and a blank result becomes null.
    val compact = raw.replace(Regex("\\s+"), " ").trim()
    return compact.takeUnless { it.isEmpty() }?.take(ERROR_DETAIL_MAX_CHARS)
}

private fun describeJsonError(text: String): String? {
    val tree = runCatching { errorBodyMapper.readTree(text) }.getOrNull() ?: return null
    return describeErrorNode(tree)
}

/**
 * Only a top-level map is read. Its string-keyed, string-valued entries are copied into a Jackson
 * object so describeErrorNode treats MessagePack and JSON alike. A non-string key skips both the
 * key and its value, and any unpack error yields null.
 */
private fun describeMessagePackError(body: ByteArray): String? = runCatching {
    MessagePack.newDefaultUnpacker(body).use { unpacker ->
        if (!unpacker.hasNext() || unpacker.nextFormat.valueType != ValueType.MAP) return null
        val root = errorBodyMapper.createObjectNode()
        repeat(unpacker.unpackMapHeader()) {
            if (unpacker.nextFormat.valueType != ValueType.STRING) {
                unpacker.skipValue()
                unpacker.skipValue()
                return@repeat
            }
            val key = unpacker.unpackString()
            if (unpacker.nextFormat.valueType == ValueType.STRING) root.put(key, unpacker.unpackString())
            else unpacker.skipValue()
        }
        describeErrorNode(root)
    }
}.getOrNull()

private fun describeErrorNode(node: JsonNode): String? {
    // A body that is just a JSON string is returned as is.
    if (node.isTextual) return node.asText()
    val code = firstText(node, "FailureCode", "failureCode", "Error", "error", "title", "Title", "type")
    val message = firstText(node, "Message", "message", "detail", "Detail", "ErrorMessage", "errorMessage")
    // With code "E42" and message "Till closed" the result is "E42: Till closed". A message that
    // already starts with "E42:" is returned alone, and either field alone is returned by itself.
    return when {
        code != null && message != null && code != message && !message.startsWith("$code:") ->
            "$code: $message"
        else -> message ?: code
    }
}

/**
 * Names are tried in the given order, and non-text or blank fields are passed over: for
 * {"error":{...},"title":"X"} this returns "X".
 */
private fun firstText(node: JsonNode, vararg names: String): String? =
    names.asSequence()
        .mapNotNull { node.get(it) }
        .filter { it.isTextual }
        .map { it.asText().trim() }
        .firstOrNull { it.isNotEmpty() }
