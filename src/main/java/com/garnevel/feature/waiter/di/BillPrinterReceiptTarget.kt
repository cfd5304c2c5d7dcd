package com.garnevel.feature.waiter.di

import com.garnevel.core.model.PrinterTargetRef

/** Provides a target to print bills on */
internal class BillPrinterReceiptTarget(private val container: WaiterContainer) : () -> PrinterTargetRef {
    /**
     * Asks the container on every call rather than holding one target.
     */
    override fun invoke() = container.receiptPrinterTarget()
}
