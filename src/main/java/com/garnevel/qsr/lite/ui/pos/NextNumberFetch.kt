package com.garnevel.qsr.lite.ui.pos

/**
 * Asks for the next order number for the current till and device.
 * Best-effort only: any failure, or missing credentials or device number,
 * yields null.
 */
internal suspend fun PosViewModel.fetchNextNumber(): String? {
    return runCatching {
        val till = container.currentTill
        // Labelled returns leave only the runCatching block, so missing credentials or device
        // number give null, not an exception.
        val credentials = container.provisioningStore.credentials() ?: return@runCatching null
        val deviceNo = credentials.deviceNo ?: return@runCatching null
        container.queueOrders.nextNumber(till.storeId, till.date, deviceNo)
    }.getOrNull()
}
