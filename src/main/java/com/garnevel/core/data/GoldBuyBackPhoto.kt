package com.garnevel.core.data

import java.util.UUID

/** A locally stored gold buy-back photo and its upload state. */
data class GoldBuyBackPhoto(
    val photoId: UUID,
    val goldBuyBackId: UUID,
    val kind: GoldBuyBackPhotoKind,
    val localPath: String?,
    val storeId: String,
    val uploaded: Boolean,
    val attempts: Int,
    val lastError: String?,
    val createdAt: String,
)
