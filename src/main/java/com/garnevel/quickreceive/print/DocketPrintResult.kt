/*
 * Outcome of printing one docket: Sent names the transport used, NoPrinter why no target resolved,
 * Failed the spooler's reason.
 */
package com.garnevel.quickreceive.print

import com.garnevel.core.model.PrinterConnectionType

sealed interface DocketPrintResult {
    data class Sent(val transport: PrinterConnectionType) : DocketPrintResult
    data class NoPrinter(val reason: NoPrinterReason) : DocketPrintResult
    data class Failed(val reason: String) : DocketPrintResult
}
