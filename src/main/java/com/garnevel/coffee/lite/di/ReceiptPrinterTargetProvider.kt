/*
 * Callable that returns the container's receipt printer target, which may be null, on each call.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.PrinterTargetRef

class ReceiptPrinterTargetProvider(private val container: AppContainer) {
    operator fun invoke(): PrinterTargetRef? = container.receiptPrinterTarget()
}
