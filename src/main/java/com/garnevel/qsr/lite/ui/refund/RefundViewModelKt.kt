package com.garnevel.qsr.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt
import java.util.concurrent.CancellationException

/**
 * Process a validated refund: persist it FIRST, then print — so a slow, failed,
 * or missing printer can never cost the recorded refund. If printing fails
 * the refund is already safely recorded; we return the receipt rather than
 * throwing the confirmation away. Pure business logic (no Android).
 */
internal suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // 1. Record first. An exception here means the refund was NOT recorded —
    //    let it propagate as a real failure.
    val receipt = saveRefund()
    // 2. Print. Cancellation is rethrown; any other print error must NOT cost
    //    the confirmation — we return the saved receipt instead.
    try {
        // The Boolean result is ignored, so a false print result still returns the saved receipt.
        printRefund(receipt)
    } catch (ce: CancellationException) {
        // Coroutine cancellation must propagate rather than be absorbed as a print failure.
        throw ce
    } catch (_: Exception) {
        // Not rethrown deliberately — return the safely-saved receipt.
    }
    // Reached after a successful, false or throwing print, but never after a save failure.
    return receipt
}
