package com.garnevel.mixedrice.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt
import java.util.concurrent.CancellationException

suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    val refund = saveRefund()
    try {
        printRefund(refund)
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        // Printing errors are ignored; the saved refund is returned regardless.
    }
    return refund
}
