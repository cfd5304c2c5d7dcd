/*
 * Wraps the order media endpoints for chat, photos, delivery proof, late notices and problems
 * behind one client whose URL paths depend on its MediaSide. Every call goes through
 * MediaTransport.request, which returns raw response bytes, and the JSON helpers at the end of the
 * file turn those bytes into objects, lists, text and instants. The counter factory builds a
 * Shop-side client over OkHttp. It adds a bearer token, turns failed responses into MediaFailure
 * and passes pagination headers to loadProblemPage, so shop problem lists can span several pages.
 */
package com.garnevel.core.khaimedia

import android.util.Base64
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MediaApi private constructor(
    private val transport: MediaTransport,
    val side: MediaSide,
    private val storeId: String?,
    private val loadProblemPage: suspend (String) -> ProblemPage,
) {

    private data class ProblemPage(val body: ByteArray, val next: Int? = null)

    /**
     * Problem pages here come from the plain transport, so next stays null and shopProblems stops
     * after the first page.
     */
    constructor(
        transport: MediaTransport,
        side: MediaSide,
        storeId: String? = null,
    ) : this(transport, side, storeId, { path -> ProblemPage(transport.request("GET", path, null)) })

    /**
     * Per-side path prefix: "orders/<id>" for customers, "jobs/<id>" for riders, and the bare id
     * for the shop, whose counter base URL already ends in order-requests/.
     */
    private fun order(id: String): String {
        val encoded = id.segment()
        return when (side) {
            MediaSide.Customer -> "orders/$encoded"
            MediaSide.Rider -> "jobs/$encoded"
            MediaSide.Shop -> encoded
        }
    }

    private suspend fun request(method: String, path: String, body: JSONObject? = null): ByteArray =
        transport.request(method, path, body)

    private suspend fun getObject(path: String): JSONObject =
        JSONObject(request("GET", path).decodeToString())

    // An empty response body is treated as an empty object.
    private suspend fun post(path: String, body: JSONObject): JSONObject {
        val text = request("POST", path, body).decodeToString()
        if (text.isBlank()) return JSONObject()
        return JSONObject(text)
    }

    suspend fun messages(id: String, thread: MediaThread, after: String? = null): List<MediaMessage> {
        val suffix = after?.let { "&after=${it.segment()}" }.orEmpty()
        return JSONArray(request("GET", "${order(id)}/chat?thread=${thread.name}$suffix").decodeToString())
            .mediaRows()
            .map { o -> MediaMessage(o.getString("Id"), o) }
    }

    /**
     * Only the optional parts that are not null are sent. The photo goes as single-line Base64
     * (NO_WRAP), so the JSON string contains no line breaks.
     */
    suspend fun send(id: String, thread: MediaThread, text: String?, quick: String?, photo: ByteArray?, clientId: String): MediaMessage {
        val body = JSONObject()
            .put("Thread", thread.name)
            .put("ClientId", clientId)
        text?.let { body.put("Text", it) }
        quick?.let { body.put("QuickReplyKey", it) }
        photo?.let { body.put("Photo", Base64.encodeToString(it, Base64.NO_WRAP)) }
        val response = post("${order(id)}/chat", body)
        return MediaMessage(response.getString("Id"), response)
    }

    /**
     * org.json drops a key when put is given null, so a null upTo sends no UpTo field.
     */
    suspend fun read(id: String, thread: MediaThread, upTo: String?): JSONObject =
        post("${order(id)}/chat/read", JSONObject().put("Thread", thread.name).put("UpTo", upTo))

    suspend fun photo(id: String, photoId: String): ByteArray =
        request("GET", "${order(id)}/photos/${photoId.segment()}")

    suspend fun proof(id: String): JSONObject =
        getObject("${order(id)}/proof")

    suspend fun shopOrder(id: String): OrderMedia =
        OrderMedia(getObject(order(id)))

    /**
     * Builds counter badges from today's rows for the configured store. Without a non-blank
     * storeId it makes no request and returns an empty map.
     */
    suspend fun shopBadges(): Map<String, CounterOrderBadge> {
        val store = storeId?.takeIf { it.isNotBlank() } ?: return emptyMap()
        val rows = JSONArray(request("GET", "today?storeId=${store.segment()}").decodeToString())
            .mediaRows()
            .filter {
                // Rows from another store (compared ignoring case) or without an OrderRequestId
                // are dropped.
                it.mediaText("StoreId").equals(store, ignoreCase = true) &&
                    it.mediaText("OrderRequestId").isNotBlank()
            }
        return rows.associate { row ->
            val media = OrderMedia(row)
            // A problem counts as open when it has no ClosedAt and its Status is neither Closed
            // nor Settled.
            val open = media.problems.any { problem ->
                problem.mediaText("ClosedAt").isBlank() &&
                    problem.mediaText("Status") !in setOf("Closed", "Settled")
            }
            // Keys are lowercased order ids, and a later row with the same id replaces an earlier
            // one. Unread shows as 0 once the chat is deleted.
            row.mediaText("OrderRequestId").lowercase() to
                CounterOrderBadge(if (media.chatDeleted) 0 else media.unread, open)
        }
    }

    suspend fun saveProof(id: String, photo: ByteArray): JSONObject =
        post(
            "${order(id)}/proof",
            JSONObject().put("Photo", Base64.encodeToString(photo, Base64.NO_WRAP)),
        )

    suspend fun removeProof(id: String) {
        request("DELETE", "${order(id)}/proof")
    }

    suspend fun forget(id: String): JSONObject =
        post("${order(id)}/forget", JSONObject())

    suspend fun late(id: String, reason: String?, minutes: Int): JSONObject =
        post(
            "${order(id)}/late",
            JSONObject().put("Reason", reason).put("Minutes", minutes),
        )

    /**
     * Customers must pass an order id, because requireNotNull throws otherwise. Riders get one
     * unscoped list, and the shop goes through paged loading.
     */
    suspend fun problems(orderId: String? = null): List<JSONObject> = when (side) {
        MediaSide.Customer ->
            JSONArray(request("GET", "${order(requireNotNull(orderId))}/problems").decodeToString())
                .mediaRows()
        MediaSide.Rider ->
            JSONArray(request("GET", "problems").decodeToString()).mediaRows()
        MediaSide.Shop -> shopProblems()
    }

    // Loads at most 20 pages; a failure after the first page keeps what was already loaded.
    private suspend fun shopProblems(): List<JSONObject> {
        val base = StringBuilder("problems?open=true")
        storeId?.let { base.append("&storeId=${it.segment()}") }
        val out = mutableListOf<JSONObject>()
        var page = 1
        // Pages run from 1 through 20. Page 1 has no page parameter, and later pages add &page=N.
        while (page < 21) {
            val path = if (page == 1) base.toString() else "$base&page=$page"
            val next = try {
                val result = loadProblemPage(path)
                out += JSONArray(result.body.decodeToString()).mediaRows()
                result.next
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (page == 1) throw error
                break
            }
            // Continues only when the server names exactly the following page: on page 3, only
            // next = 4 goes on.
            if (next == null || next != page + 1) break
            page++
        }
        return out
    }

    suspend fun open(id: String, kind: String, lines: Set<String>, wish: String?, text: String?, photos: List<ByteArray>, clientId: String): JSONObject =
        post(
            "${order(id)}/problems",
            JSONObject()
                .put("Kind", kind)
                .put("Lines", JSONArray(lines.toList()))
                .put("Wish", wish)
                .put("Text", text)
                .put("Photos", JSONArray(photos.map { Base64.encodeToString(it, Base64.NO_WRAP) }))
                .put("ClientId", clientId),
        )

    /**
     * Text defaults to an empty string, which is sent; passing null leaves it out. The path uses
     * the problem id alone, so it is the same for every side.
     */
    suspend fun answer(
        id: String,
        action: String,
        text: String? = "",
        photo: ByteArray? = null,
        staffPin: String? = null,
    ): JSONObject {
        val body = JSONObject().put("Action", action).put("Text", text)
        photo?.let { body.put("Photo", Base64.encodeToString(it, Base64.NO_WRAP)) }
        staffPin?.let { body.put("StaffPin", it) }
        return post("problems/${id.segment()}/answer", body)
    }

    companion object {
        private val jsonType = "application/json".toMediaType()
        /**
         * Form encoding turns spaces into "+" and a literal "+" into "%2B", so the replace only
         * rewrites spaces: "a b+c" becomes "a%20b%2Bc".
         */
        private fun String.segment() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
        fun counter(
            base: String,
            auth: () -> String?,
            client: OkHttpClient,
            storeId: String? = null,
        ): MediaApi {
            suspend fun send(method: String, path: String, body: JSONObject?): ProblemPage =
                withContext(Dispatchers.IO) {
                // A missing or blank token fails with status 401 before any network call is made.
                val token = auth()?.takeIf { it.isNotBlank() } ?: throw MediaFailure(401, "")
                val request = okhttp3.Request.Builder()
                    .url("${base.trimEnd('/')}/api/fb/order-requests/$path")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .header("Accept-Language", Locale.getDefault().language)
                    .method(method, body?.toString()?.toRequestBody(jsonType))
                    .build()
                // The blocking execute runs on the IO dispatcher, and use closes the response once
                // the body has been read.
                client.newCall(request).execute().use { response ->
                    val bytes = response.body?.bytes() ?: ByteArray(0)
                    if (!response.isSuccessful) {
                        // The reason is the body's Reason, or its Code when Reason is blank. A
                        // body that isn't JSON gives an empty reason.
                        val reason = runCatching {
                            val body = JSONObject(bytes.decodeToString())
                            body.mediaText("Reason").ifBlank { body.mediaText("Code") }
                        }.getOrDefault("")
                        throw MediaFailure(response.code, reason)
                    }
                    ProblemPage(
                        bytes,
                        response.header("X-Khai-Next-Page")?.toIntOrNull()
                            ?.takeIf { response.header("X-Khai-More")
                                ?.equals("true", ignoreCase = true) == true },
                    )
                }
            }
            // Plain requests drop the page information, while loadProblemPage keeps it for
            // shopProblems.
            return MediaApi(
                object : MediaTransport {
                    override suspend fun request(method: String, path: String, body: JSONObject?): ByteArray =
                        send(method, path, body).body
                },
                MediaSide.Shop,
                storeId = storeId,
                loadProblemPage = { path -> send("GET", path, null) },
            )
        }
    }
}

/**
 * isNull covers both a missing key and an explicit JSON null, which optString alone would render
 * as the text "null".
 */
internal fun JSONObject.mediaText(key: String): String = if (isNull(key)) "" else optString(key)

internal fun JSONObject.mediaRows(key: String): List<JSONObject> = optJSONArray(key)?.mediaRows() ?: emptyList()

internal fun JSONArray.mediaRows(): List<JSONObject> =
    (0 until length()).mapNotNull(::optJSONObject)

internal fun JSONObject.mediaIds(key: String): List<String> {
    val rows = optJSONArray(key) ?: return emptyList()
    return (0 until rows.length()).mapNotNull { rows.optString(it).takeIf(String::isNotBlank) }
}

/**
 * Accepts only ISO timestamps that carry an offset. Blank or malformed input gives null.
 */
internal fun mediaInstant(value: String): Instant? =
    runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()

/**
 * When two messages share an id, the incoming copy wins, because associateBy keeps the last one.
 * The result is sorted by time and then id, with untimed messages first.
 */
internal fun mergeMessages(stored: List<MediaMessage>, incoming: List<MediaMessage>): List<MediaMessage> =
    (stored + incoming).associateBy(MediaMessage::id).values.sortedWith(compareBy(MediaMessage::at, MediaMessage::id))

internal fun mediaClientId(): String = UUID.randomUUID().toString()
