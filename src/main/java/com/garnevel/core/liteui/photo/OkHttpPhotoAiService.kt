package com.garnevel.core.liteui.photo

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp-backed PhotoAiService.
 * Every network/parse failure maps to a typed PhotoAiService result.
 */
class OkHttpPhotoAiService(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
) : PhotoAiService {

    private val base = baseUrl.trimEnd('/')

    // Slow client for the AI photo endpoints, with longer read/write timeouts.
    // Derive from `http` so connection pooling, interceptors, and other config carry over.
    private val slow: OkHttpClient by lazy {
        // The slow client is built lazily on first check or tidy. The config reads keep the base
        // client's timeouts.
        http.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    override suspend fun check(photoJpeg: ByteArray, language: String?): PhotoCheckResult =
        withContext(Dispatchers.IO) {
            try {
                val body = PhotoAiWire.encodeCheckRequest(photoJpeg, language)
                    .toRequestBody(jsonMedia)
                slow.newCall(builder("$base/api/lite/items/photo/check").post(body).build())
                    .execute().use { resp ->
                        // parseCheckResponse(2-arg) → PhotoCheckResult
                        PhotoAiWire.parseCheckResponse(resp.code, resp.body?.string())
                    }
            } catch (e: IOException) {
                // The IOException catch must stay before the generic one, or transport failures
                // would report Failed instead of Offline.
                PhotoCheckResult.Offline
            } catch (e: Exception) {
                PhotoCheckResult.Failed(e.javaClass.simpleName)
            }
        }

    override suspend fun tidy(photoJpeg: ByteArray, problems: List<PhotoProblem>): PhotoTidyResult =
        withContext(Dispatchers.IO) {
            try {
                val body = PhotoAiWire.encodeTidyRequest(photoJpeg, problems).toRequestBody(jsonMedia)
                slow.newCall(builder("$base/api/lite/items/photo/tidy").post(body).build())
                    .execute().use { resp ->
                        // parseTidy(2-arg) → PhotoTidyResult
                        PhotoAiWire.parseTidy(resp.code, resp.body?.string())
                    }
            } catch (e: IOException) {
                PhotoTidyResult.Offline
            } catch (e: Exception) {
                PhotoTidyResult.Failed(e.javaClass.simpleName)
            }
        }

    // Live toggle read (Settings): `GET /api/lite/items/photo` is read first; the public signup
    // config is only a fallback when that call returns no successful body. OFF when a call
    // throws — the default is the safe offline state.
    suspend fun fetchPhotoAiEnabled(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val fromProxy = http.newCall(builder("$base/api/lite/items/photo").get().build())
                .execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
                ?.let { PhotoAiWire.parseConfigPhotoAi(it) }
            // The fallback runs when the proxy call is not successful, has no body, or parses to
            // null. A throw from either call yields false.
            fromProxy ?: PhotoAiWire.parseConfigPhotoAi(
                http.newCall(builder("$base/api/public/lite-signup/config").get().build())
                    .execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
            )
        }.getOrDefault(false)
    }

    private val jsonMedia = "application/json".toMediaType()

    private fun builder(url: String): Request.Builder {
        val b = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        return b
    }
}
