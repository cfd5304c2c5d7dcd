package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.PrinterTargetRef

/**
 * Receipt printer target resolver, resolved anew on every call.
 */
class ReceiptPrinterTargetProvider(private val app: AppContainer) {
    /**
     * Nothing is cached, so each call asks AppContainer for the target again.
     */
    operator fun invoke(): PrinterTargetRef? = app.receiptPrinterTarget()
}
