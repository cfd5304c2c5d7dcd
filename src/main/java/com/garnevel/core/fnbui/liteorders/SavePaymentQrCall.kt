package com.garnevel.core.fnbui.liteorders

/** Saves the trimmed payment QR text. */
internal suspend fun LiteFnbOrdersHub.savePaymentQrCall(
    qrText: String,
    env: LiteOrdersConnection,
): Result<FnbListing> =
    env.api.savePaymentQr(env.storeId, qrText.trim())
