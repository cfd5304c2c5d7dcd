package com.garnevel.retail.lite.apporders

/**
 * Uploads the QR image for the store and returns the updated settings.
 */
internal suspend fun uploadQrSettings(
    clients: AppOrderClients,
    image: ByteArray,
    mimeType: String,
): Result<LiteAppOrderSettings> =
    clients.lite.uploadQr(clients.storeId, image, mimeType)
