package com.garnevel.core.sync

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.data.PassThroughBalancePhotoStore
import com.garnevel.core.model.PassThroughBalancePhoto
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Upload path for pass-through balance photos. Reads pending photo rows whose file is still
 * on disk (or that are till-closing readings with no file), posts them to the server and, on
 * an acknowledgement, marks the row as uploaded with the returned store id.
 */
class PassThroughBalancePhotoUploader(
    private val baseUrl: String,
    private val token: String,
    private val photos: PassThroughBalancePhotoStore,
    http: OkHttpClient = OkHttpClient(),
) {
    private val mapper = ObjectMapper()
    /**
     * The request body carries a base64 image of up to 6 MiB, about 8 MiB once encoded, hence the
     * longer write and read timeouts; the whole call is capped at 3 minutes.
     */
    private val uploadHttp = http.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(3, TimeUnit.MINUTES)
        .build()

    /**
     * Upload every photo row whose file is still present on disk plus all till-closing
     * readings (no file). Returns the number of photos marked as uploaded. Per-photo
     * failures are swallowed and the row stays pending for the next sweep.
     */
    suspend fun uploadPending(): Int = withContext(Dispatchers.IO) {
        val all = photos.pending()
        val withFile = all.filter { !it.localPath.isNullOrBlank() }
        // Till-closing rows without a file and without a declared balance fall into neither list,
        // so they stay pending and are never sent.
        val signOnly = all.filter { it.isTillClosing && it.localPath.isNullOrBlank() && it.declaredBalance != null }
        if (withFile.isEmpty() && signOnly.isEmpty()) return@withContext 0

        var done = 0

        // Till-closing readings: no file, metadata + declared balance only.
        for (photo in signOnly) {
            // Here a blank store id still counts as uploaded, because send accepts a blank id when
            // there is no file.
            runCatching { send(photo, file = null, bytes = null) }
                .onSuccess { storeId ->
                    if (storeId != null) {
                        photos.markUploaded(photo.photoId, storeId)
                        done += 1
                    }
                }
        }

        // Photos with a file: read the on-disk bytes, ship, then drop the local file.
        for (photo in withFile) {
            // The filter already excluded blank paths, so this only narrows the nullable type.
            val path = photo.localPath ?: continue
            val file = File(path)
            // Missing, empty or over-limit files are skipped without being marked, so their rows
            // stay pending on every sweep.
            if (!file.exists() || file.length() == 0L || file.length() > MAX_UPLOAD_BYTES) continue
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: continue
            val storeId = runCatching { send(photo, file, bytes) }.getOrNull() ?: continue
            if (storeId.isBlank()) continue
            photos.markUploaded(photo.photoId, storeId)
            done += 1
            // Best-effort local cleanup once the photo has been uploaded.
            runCatching { file.delete() }
        }
        done
    }

    private fun send(photo: PassThroughBalancePhoto, file: File?, bytes: ByteArray?): String? {
        val body = mapper.createObjectNode().apply {
            put("supplierId", photo.supplierId.toString())
            put("supplierName", photo.supplierName)
            put("date", photo.date.toString())
            photo.salesTillId?.let { put("salesTillId", it.toString()) }
            photo.tillNo?.let { put("tillNo", it) }
            photo.capturedByEmployeeId?.let { put("capturedByEmployeeId", it.toString()) }
            photo.capturedByName?.let { put("capturedByName", it) }

            putArray("photos").addObject().apply {
                put("photoId", photo.photoId.toString())
                put("takenAt", photo.takenAt.toString())
                photo.declaredBalance?.let { put("declaredBalance", it) }
                photo.note?.let { put("note", it) }
                put("isTillClosing", photo.isTillClosing)
                // The file and its bytes are passed together; a reading without them sends null
                // for fileName and extension.
                if (file != null && bytes != null) {
                    put("fileName", file.name)
                    put("extension", ImageFormat.of(file))
                    put("contentBase64", Base64Encoder.encode(bytes))
                } else {
                    putNull("fileName")
                    putNull("extension")
                }
            }
        }
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/terminal-pass-through/balance-photos")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(mapper.writeValueAsString(body).toRequestBody(JSON))
            .build()
        // Any non-2xx status yields null, while exceptions from execute or parsing reach the
        // caller's runCatching.
        return uploadHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val tree = mapper.readTree(response.body?.string().orEmpty())
            for (row in tree.anyCase("uploaded")) {
                val photoId = runCatching { UUID.fromString(row.anyCase("photoId").asText()) }.getOrNull()
                val storeId = row.anyCase("storeId").asText("")
                // Rows for other photo ids are skipped; a null result means no usable row matched,
                // and the photo stays pending for the next sweep.
                if (photoId == photo.photoId) {
                    // A blank store id is only accepted for readings without a file.
                    if (storeId.isBlank() && file != null) continue
                    return@use storeId
                }
            }
            null
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        // Skip files larger than 6 MiB client-side.
        const val MAX_UPLOAD_BYTES: Long = 6L * 1024L * 1024L
    }
}
