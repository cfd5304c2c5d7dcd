package com.garnevel.quickreceive.print

import com.garnevel.core.model.PrinterTargetRef

/** Where a docket would be printed, or why there is no printer for it. */
sealed interface DocketTargetResolution {
    data class Found(val target: PrinterTargetRef) : DocketTargetResolution
    /**
     * Reason is what the user sees, through messageId.
     */
    data class Missing(val reason: NoPrinterReason) : DocketTargetResolution
}
