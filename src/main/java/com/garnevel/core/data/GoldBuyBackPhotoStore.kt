package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.GoldBuyBackPhotoMirror
import java.util.UUID

/**
 * The buy-back photos kept on the device until they are uploaded: read the pending ones, and
 * record each upload or failed attempt.
 */
class GoldBuyBackPhotoStore(db: GarneVelDatabase) {
    private val q = db.goldMirrorQueries

    /** Photos not uploaded yet, oldest first. A failed photo stays pending and is tried again. */
    fun pending(): List<GoldBuyBackPhoto> = q.selectPendingPhotos().executeAsList().map { it.toModel() }

    /** Takes the photo out of [pending] and keeps the [storeId] the server gave it. */
    fun markUploaded(photoId: UUID, storeId: String) {
        q.markPhotoUploaded(storeId, photoId.toString())
    }

    /** Counts one more failed attempt and keeps [error] as its reason. */
    fun markFailed(photoId: UUID, error: String) {
        q.markPhotoFailed(error, photoId.toString())
    }

    private fun GoldBuyBackPhotoMirror.toModel() = GoldBuyBackPhoto(
        photoId = UUID.fromString(photoId),
        goldBuyBackId = UUID.fromString(goldBuyBackId),
        kind = GoldBuyBackPhotoKind.valueOf(kind),
        localPath = localPath,
        storeId = storeId,
        uploaded = uploaded != 0L,
        attempts = attempts.toInt(),
        lastError = lastError,
        createdAt = createdAt,
    )
}
