package com.garnevel.coffee.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt

import java.util.concurrent.CancellationException

/**
 * Saves the refund first, then prints it. A print failure is caught and the saved receipt is still
 * returned; a CancellationException thrown by printRefund is rethrown.
 */
suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // Saving comes first so a printer fault cannot lose the refund; if saveRefund throws, nothing
    // is printed.
    val refund = saveRefund()
    try {
        printRefund(refund)
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation still propagates past the catch-all below.
        throw cancellation
    } catch (_: Exception) {
        // A print failure never rolls back the saved refund.
    }
    return refund
}
