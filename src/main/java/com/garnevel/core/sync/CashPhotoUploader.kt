/*
 * Uploads a cash movement's pending photo attachments to the backend one request at a time, then
 * records the server's store IDs on the movement and deletes the local files. `upload` handles one
 * movement: it filters pending attachments, posts each as Base64 JSON, and collects attachment IDs
 * with store IDs from each response. It then writes the merged attachment list through
 * `CashMovementStore` before removing any files. `uploadPending` runs `upload` over every movement
 * the store reports as having pending photos and sums the counts.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.data.CashMovementStore
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementAttachment
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sube las fotos pendientes de los movimientos de caja al backend
 * (POST /api/terminal-cash/photos) y limpia la copia local.
 */
class CashPhotoUploader(
    private val baseUrl: String,
    private val token: String,
    private val movements: CashMovementStore,
    http: OkHttpClient = OkHttpClient(),
    private val now: () -> OffsetDateTime = OffsetDateTime::now,
) {
    /**
     * The single mapper both builds request bodies and parses responses.
     */
    private val mapper = ObjectMapper()

    // Allow up to 3 minutes per upload call instead of the client default.
    private val uploadHttp: OkHttpClient = http.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(3, TimeUnit.MINUTES)
        .build()

    /**
     * Sube las fotos de un movimiento. Marca cada adjunto subido (storeId+uploadedAt), borra el archivo
     * local y persiste. Devuelve la cantidad subida (0 si no hay pendientes o falla la red).
     */
    suspend fun upload(movement: CashMovement): Int = withContext(Dispatchers.IO) {
        // Only attachments not yet uploaded and still pointing at a local file are sent.
        val pending = movement.attachments.filter { !it.isUploaded && !it.localPath.isNullOrBlank() }
        if (pending.isEmpty()) return@withContext 0

        // Keys come from the server response, not from the attachment sent, so an entry for any
        // attachment ID the server lists is recorded.
        val uploadedIds = HashMap<UUID, String>()
        val filesToDelete = ArrayList<CashMovementAttachment>(pending.size)
        for (a in pending) {
            val file = File(a.localPath!!)
            // Missing, empty or oversized files are skipped silently and remain pending for a
            // later attempt.
            if (!file.exists() || file.length() == 0L || file.length() > MAX_UPLOAD_BYTES) continue
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: continue
            // Each request carries one movement ID and a photos array holding exactly one photo.
            val body = mapper.createObjectNode().apply {
                put("cashMovementId", movement.cashMovementId.toString())
                val photo = putArray("photos").addObject()
                photo.put("attachmentId", a.attachmentId.toString())
                photo.put("fileName", a.fileName ?: file.name)
                photo.put("extension", ImageFormat.of(file))
                photo.put("contentBase64", Base64Encoder.encode(bytes))
            }
            val req = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/terminal-cash/photos")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(mapper.writeValueAsString(body).toRequestBody(JSON))
                .build()
            // True only for a 2xx response listing at least one entry with a parseable UUID and a
            // non-blank store ID; any exception, including network or JSON errors, counts as
            // false.
            val ok = runCatching {
                uploadHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use false
                    val parsed = mapper.readTree(resp.body?.string().orEmpty())
                    var any = false
                    for (entry in parsed.anyCase("uploaded")) {
                        val attId = runCatching { UUID.fromString(entry.anyCase("attachmentId").asText()) }.getOrNull()
                        val storeId = entry.anyCase("storeId").asText("")
                        if (attId != null && storeId.isNotBlank()) {
                            uploadedIds[attId] = storeId
                            any = true
                        }
                    }
                    any
                }
            }.getOrDefault(false)
            if (ok) filesToDelete.add(a)
        }

        // When nothing was confirmed, the store is not written and no file is deleted.
        if (uploadedIds.isEmpty()) return@withContext 0
        val uploadedAt = now()
        // Matched attachments get the store ID, one shared upload time and a cleared local path;
        // all others pass through unchanged.
        val merged = movement.attachments.map { att ->
            val sid = uploadedIds[att.attachmentId]
            if (sid != null) att.copy(storeId = sid, uploadedAt = uploadedAt, localPath = null) else att
        }
        // Persisting happens before deletion, so if this call throws, the local files survive and
        // the photos stay pending.
        movements.updateAttachments(movement.cashMovementId, merged, movement.timestamp)
        // Once the server has the photo, the local copy is no longer needed.
        filesToDelete.forEach { a -> if (uploadedIds.containsKey(a.attachmentId)) runCatching { File(a.localPath!!).delete() } }
        // Counts distinct confirmed IDs, for example three pending photos where one exceeds 6 MB,
        // one fails and one succeeds yield 1.
        uploadedIds.size
    }

    /** Intenta subir todas las fotos pendientes. */
    suspend fun uploadPending(): Int {
        var total = 0
        for (movement in movements.withPendingPhotos()) {
            // A failing movement is skipped so the remaining movements are still attempted, and it
            // adds nothing to the total.
            runCatching { total += upload(movement) }
        }
        return total
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        /** Larger files are skipped. */
        const val MAX_UPLOAD_BYTES = 6L * 1024 * 1024
    }
}
