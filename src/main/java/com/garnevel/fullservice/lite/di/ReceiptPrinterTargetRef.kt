/*
 * Function object that returns the container's current receipt printer target, or null, each time
 * it is invoked.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.PrinterTargetRef

internal class ReceiptPrinterTargetRef(private val receiver: AppContainer) : () -> PrinterTargetRef? {
    override fun invoke(): PrinterTargetRef? {
        return receiver.receiptPrinterTarget()
    }
}
