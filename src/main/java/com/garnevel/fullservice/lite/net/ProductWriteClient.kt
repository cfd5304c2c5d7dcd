/*
 * Sends authenticated JSON requests to the product endpoints: create posts a serialized
 * ObjectNode, update puts one, and fetch reads one product back. Every request starts from the
 * shared builder with the bearer token and runs blocking on the IO dispatcher. A non-success
 * status becomes HttpStatusException inside the returned Result.
 */
package com.garnevel.fullservice.lite.net

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Write surface for the product catalog. */
class ProductWriteClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    private val jsonMedia = "application/json".toMediaType()

    suspend fun create(body: ObjectNode): Result<Unit> =
        sendUnit(builder("$base/api/products").post(json(body)))

    suspend fun update(id: UUID, body: ObjectNode): Result<Unit> =
        sendUnit(builder("$base/api/products/$id").put(json(body)))

    /** Full product object as returned by GET. */
    suspend fun fetch(id: UUID): Result<ObjectNode> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(
                builder("$base/api/products/$id").get().build(),
            ).execute().use { r ->
                if (!r.isSuccessful) throw HttpStatusException(r.code)
                // A missing or blank body parses as an empty object; an array or scalar body fails
                // the cast and becomes a Result failure.
                mapper.readTree(r.body?.string()?.ifBlank { "{}" } ?: "{}") as ObjectNode
            }
        }
    }

    private fun json(node: ObjectNode) = mapper.writeValueAsString(node).toRequestBody(jsonMedia)

    private fun builder(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")

    private suspend fun sendUnit(builder: Request.Builder): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the response both on success and when the status error is thrown.
            http.newCall(builder.build()).execute().use { r ->
                if (!r.isSuccessful) throw HttpStatusException(r.code)
            }
        }
    }
}
