package com.garnevel.feature.waiter.di

import com.garnevel.core.model.PrinterTargetRef

/** Provides a target to print chits on */
internal class ChitPrinterReceiptTarget(private val container: WaiterContainer) : () -> PrinterTargetRef {
    /**
     * Uses the same receipt printer as bills; both read one target.
     */
    override fun invoke() = container.receiptPrinterTarget()
}
