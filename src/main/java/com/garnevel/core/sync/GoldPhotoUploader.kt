package com.garnevel.core.sync

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.data.GoldBuyBackPhoto
import com.garnevel.core.data.GoldBuyBackPhotoKind
import com.garnevel.core.data.GoldBuyBackPhotoStore
import com.garnevel.core.data.GoldBuyBackStore
import com.garnevel.core.model.GoldBuyBack
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Pushes pending buy-back photos (seller ID + item photos) to `/api/stores/upload-single`, then
 * stamps each row with the returned `storeId`.
 *
 * A photo that cannot be uploaded does not block anything else; it is marked as a failed photo
 * row and never stamps its owner.
 *
 * We require a `2xx` status before stamping, and the serial per-photo chain here does not delete
 * the local file until it is stamped.
 */
class GoldPhotoUploader(
    private val baseUrl: String,
    private val token: String,
    private val buyBacks: GoldBuyBackStore,
    private val photos: GoldBuyBackPhotoStore,
    http: OkHttpClient = OkHttpClient(),
) {
    /**
     * One mapper is shared by every upload this uploader sends.
     */
    private val mapper = ObjectMapper()

    // Give photo uploads headroom without letting one stuck upload hang forever.
    private val uploadHttp = http.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(3, TimeUnit.MINUTES)
        .build()

    /** Upload every pending photo. Returns how many were stamped this pass. */
    suspend fun uploadPending(): Int = withContext(Dispatchers.IO) {
        var stamped = 0
        // Photos go one at a time. Each failure is recorded on that photo alone and the loop moves
        // on.
        for (photo in photos.pending()) {
            // A photo whose buy-back is gone has nothing to stamp, so it fails before any network
            // call.
            val buyBack = buyBacks.getById(photo.goldBuyBackId)
            if (buyBack == null) {
                photos.markFailed(photo.photoId, ERROR_NO_BUY_BACK)
                continue
            }

            // A null path, a missing file and a zero-byte file all count as missing.
            val file = photo.localPath?.let(::File)?.takeIf { it.exists() && it.length() > 0L }
            if (file == null) {
                photos.markFailed(photo.photoId, ERROR_FILE_MISSING)
                continue
            }
            // Checked locally so an oversized photo never reaches the network.
            if (file.length() > MAX_UPLOAD_BYTES) {
                photos.markFailed(photo.photoId, ERROR_TOO_LARGE)
                continue
            }

            // Any throw from send (I/O, non-2xx, blank id) is stored with its message, or the
            // exception's class name if there is none.
            val storeId = runCatching { send(buyBack, photo, file) }
                .onFailure { photos.markFailed(photo.photoId, it.message ?: it::class.java.simpleName) }
                .getOrNull()
                ?: continue

            // A stamp that throws is handled the same as one that returns false.
            if (!runCatching { stamp(photo, storeId) }.getOrDefault(false)) {
                // Uploaded but not stamped; park it as failed.
                photos.markFailed(photo.photoId, ERROR_NOT_STAMPED)
                continue
            }

            // The file on the phone is no longer the only copy; reclaim it.
            runCatching { file.delete() }
            stamped++
        }
        stamped
    }

    /** Upload one photo, returning the `storeId` to stamp. Throws with a reason on failure. */
    private fun send(buyBack: GoldBuyBack, photo: GoldBuyBackPhoto, file: File): String {
        // Sniffing the content keeps the filename extension and the Content-Type in agreement.
        val extension = ImageFormat.of(file)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileNameFor(buyBack, photo, extension),
                file.asRequestBody(ImageFormat.mediaType(extension).toMediaType()),
            )
            .build()

        // Trimming keeps a trailing slash on baseUrl from producing a double slash before the
        // path.
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/stores/upload-single")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body)

        // use closes the response on the error paths as well.
        uploadHttp.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            // An absent body reads as empty, and an absent storeId falls back to "".
            val storeId = mapper.readTree(response.body?.string().orEmpty()).path("storeId").asText("")
            // A blank id is rejected here so that no row is stamped with it.
            if (storeId.isBlank()) error("The store returned no id")
            return storeId
        }
    }

    /** Stamp the server's id onto the photo and its owning buy-back. False if the update returned nothing. */
    private fun stamp(photo: GoldBuyBackPhoto, storeId: String): Boolean =
        buyBacks.update(
            id = photo.goldBuyBackId,
            alongside = { photos.markUploaded(photo.photoId, storeId) },
            change = { current ->
                when (photo.kind) {
                    // A seller-ID photo stamps the buy-back itself.
                    GoldBuyBackPhotoKind.SellerId -> current.copy(idImageStoreId = storeId)
                    GoldBuyBackPhotoKind.Item -> current.copy(
                        items = current.items.map { line ->
                            if (line.goldBuyBackItemId == photo.photoId) {
                                // An item photo's photoId matches its item line's
                                // goldBuyBackItemId. Other lines pass through unchanged.
                                line.copy(imageStoreId = storeId)
                            } else {
                                line
                            }
                        },
                    )
                }
            },
        ) != null

    /** Builds the upload filename from the buy-back number and the photo's kind. */
    private fun fileNameFor(buyBack: GoldBuyBack, photo: GoldBuyBackPhoto, extension: String): String =
        when (photo.kind) {
            // With no 42, this gives "buyback-42-seller-id.jpg".
            GoldBuyBackPhotoKind.SellerId -> "buyback-${buyBack.no}-seller-id$extension"
            GoldBuyBackPhotoKind.Item -> "buyback-${buyBack.no}-item-${photo.photoId}$extension"
        }

    companion object {
        /**
         * 12 × 1024 × 1024 = 12,582,912 bytes.
         */
        const val MAX_UPLOAD_BYTES = 12L * 1024L * 1024L

        /**
         * These codes are what markFailed stores for failures found before or after the upload.
         */
        const val ERROR_NO_BUY_BACK = "buy-back-missing"
        const val ERROR_FILE_MISSING = "file-missing"
        const val ERROR_TOO_LARGE = "file-too-large"
        const val ERROR_NOT_STAMPED = "not-stamped"
    }
}
