package com.garnevel.feature.waiter.printing

import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.feature.printing.EscPosTableBillRenderer
import com.garnevel.feature.printing.TableBillLabels
import java.time.OffsetDateTime

/**
 * Prints a table bill to a single target printer. Unlike kitchen chits it is
 * **not** routed — one printer, one bill.
 */
class WaiterBillPrinter(
    private val target: () -> PrinterTargetRef?,
    private val spooler: PrinterSpooler,
    private val renderer: EscPosTableBillRenderer = EscPosTableBillRenderer(),
) {

    /** Sends one already-rendered frame to the target printer. */
    suspend fun send(bytes: ByteArray): BillPrintOutcome {
        // The target is read on every send, so a printer change applies to the next bill; with no
        // target the spooler is never called.
        val ref = target() ?: return BillPrintOutcome.NoPrinter
        // The whole bill goes as a one-element list, one frame. The when has no else, so a new
        // PrintOutcome subtype needs a branch here.
        return when (spooler.print(ref, listOf(bytes))) {
            is PrintOutcome.Printed -> BillPrintOutcome.Printed
            is PrintOutcome.Failed -> BillPrintOutcome.Failed
        }
    }

    /**
     * Renders the bill once and prints it as a **single** frame. A [callNo] marks a take-away
     * order; [usesPlates] groups the lines by plate.
     */
    suspend fun print(
        storeName: String,
        tableNo: String,
        server: String?,
        lines: List<LineItem>,
        currencySymbol: String,
        paperSize: PaperSize,
        labels: TableBillLabels,
        callNo: String? = null,
        usesPlates: Boolean = true,
        at: OffsetDateTime = OffsetDateTime.now(),
    ): BillPrintOutcome = send(
        renderer.render(
            storeName, tableNo, server, at, lines,
            currencySymbol, paperSize, labels, callNo, usesPlates,
        ),
    )
}
