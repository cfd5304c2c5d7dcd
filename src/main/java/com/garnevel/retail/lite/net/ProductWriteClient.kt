package com.garnevel.retail.lite.net

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Creates, updates and fetches products through the `/api/products` endpoints, authenticated
 * with the given bearer token. Bodies are sent and received as [ObjectNode]s; a non-2xx
 * response becomes a failed [Result] holding an [HttpStatusException].
 */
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

    /** Current state of a product; an empty body is read as `{}`. */
    suspend fun fetch(id: UUID): Result<ObjectNode> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(builder("$base/api/products/$id").get().build()).execute().use { r ->
                if (!r.isSuccessful) throw HttpStatusException(r.code)
                mapper.readTree(r.body?.string()?.ifBlank { "{}" } ?: "{}") as ObjectNode
            }
        }
    }

    private fun json(node: ObjectNode): RequestBody =
        mapper.writeValueAsString(node).toRequestBody(jsonMedia)

    private fun builder(url: String): Request.Builder {
        val b = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        return b
    }

    private suspend fun sendUnit(b: Request.Builder): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(b.build()).execute().use { r ->
                if (!r.isSuccessful) throw HttpStatusException(r.code)
            }
        }
    }
}
