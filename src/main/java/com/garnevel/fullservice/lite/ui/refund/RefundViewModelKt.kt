package com.garnevel.fullservice.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt
import java.util.concurrent.CancellationException

/**
 * Saves the refund via [saveRefund] first and only then prints it via [printRefund].
 * Any print failure is swallowed so it never undoes the already-saved refund;
 * a CancellationException is rethrown so cancellation still propagates.
 * Returns the saved receipt.
 */
suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // A save failure propagates and printing is never attempted.
    val receipt = saveRefund()
    try {
        // The returned Boolean is ignored; only a thrown failure is caught.
        printRefund(receipt)
    } catch (e: CancellationException) {
        // Caught first because CancellationException is itself an Exception.
        throw e
    } catch (e: Exception) {
        // print failure never rolls back the refund
    }
    return receipt
}
