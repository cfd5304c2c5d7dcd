package com.garnevel.core.fnbui

import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.feature.printing.EscPos
import java.io.IOException

/**
 * Prints [order] as an online-order slip with default [OnlineOrderSlip.Options]; [onResult] receives the string
 * resource describing the outcome.
 */
@Throws(IOException::class)
fun printOnlineOrderSlip(
    text: (Int) -> String,
    spooler: PrinterSpooler,
    target: PrinterTargetRef?,
    order: OrderRequest,
    onResult: (Int) -> Unit,
) {
    // Default options mean no explicit paper size, so the width comes from the printer.
    printOnlineOrderSlip(text, spooler, target, order, OnlineOrderSlip.Options(), onResult)
}

/**
 * Prints [order] as an online-order slip; [onResult] receives the string resource describing the outcome.
 */
@Throws(IOException::class)
fun printOnlineOrderSlip(
    text: (Int) -> String,
    spooler: PrinterSpooler,
    target: PrinterTargetRef?,
    order: OrderRequest,
    options: OnlineOrderSlip.Options,
    onResult: (Int) -> Unit,
) {
    // The failure detail is dropped here; callers that need it use the diagnostic variant.
    printOnlineOrderSlipDiagnostic(text, spooler, target, order, options) { message, _ -> onResult(message) }
}

/**
 * Same as [printOnlineOrderSlip], but also hands the failed outcome (if any) to [onResult] for diagnostics.
 */
@Throws(IOException::class)
fun printOnlineOrderSlipDiagnostic(
    text: (Int) -> String,
    spooler: PrinterSpooler,
    target: PrinterTargetRef?,
    order: OrderRequest,
    options: OnlineOrderSlip.Options,
    onResult: (Int, PrintOutcome.Failed?) -> Unit,
) {
    // With no printer, nothing is rendered or submitted, and the no-printer message goes out with
    // a null failure.
    if (target == null) {
        onResult(R.string.oot_print_no_printer, null)
        return
    }
    // These strings are passed by position, so their order must match the Labels constructor or
    // labels land on the wrong lines. Delivery orders get the delivery title and all others the
    // pickup title.
    val labels = OnlineOrderSlip.Labels(
        text(if (OnlineOrderTimeline.isDelivery(order)) R.string.oot_slip_title else R.string.oot_slip_pickup_title),
        text(R.string.oot_slip_customer),
        text(R.string.oot_slip_phone),
        text(R.string.oot_slip_address),
        text(R.string.oot_slip_note),
        text(R.string.oot_slip_items),
        text(R.string.oot_slip_fee),
        text(R.string.oot_slip_total),
        text(R.string.oot_slip_cod),
        text(R.string.oot_slip_paid),
        text(R.string.oot_slip_pin),
        text(R.string.kd_khaidelivery_credit),
        text(R.string.oot_slip_kind_delivery),
        text(R.string.oot_slip_kind_pickup),
        text(R.string.oot_slip_pickup_at),
        text(R.string.oot_slip_ready_by),
        text(R.string.oot_slip_details_removed),
        text(R.string.oot_slip_zone),
        text(R.string.oot_slip_rider),
        text(R.string.oot_slip_self_delivery),
        text(R.string.oot_slip_special_request),
        text(R.string.oot_slip_subtotal),
        text(R.string.oot_slip_pickup_fee),
        text(R.string.oot_slip_discount),
        text(R.string.oot_slip_paid_qr),
        text(R.string.oot_slip_qr_awaiting_slip),
        text(R.string.oot_slip_qr_check_slip),
        text(R.string.oot_slip_cash_pickup),
        text(R.string.oot_slip_cash_delivery),
        text(R.string.oot_slip_cash_self_delivery),
        text(R.string.oot_slip_paid_platform),
        text(R.string.oot_slip_give_rider),
        text(R.string.oot_slip_printed_at),
        text(R.string.oot_slip_reprinted_at),
    )
    // An explicit paper size wins; otherwise the printer's own column count, falling back to 80 mm thermal.
    val paperSize = options.paperSize
    val columns = if (paperSize != null) {
        EscPos.columnsFor(paperSize)
    } else {
        // A column count of zero or below is taken as unknown, so the slip is laid out for 80 mm
        // thermal instead.
        target.columns.takeIf { it > 0 } ?: EscPos.columnsFor(PaperSize.Thermal80)
    }
    // Any outcome other than Printed is reported as a failure, but the failure detail is passed
    // only for a Failed outcome and is null for every other kind.
    spooler.submit(
        target,
        listOf(
            OnlineOrderSlip.render(
                order,
                labels,
                columns,
                shopName = options.shopName,
                currencySymbol = options.currencySymbol,
                moneyDecimalPlaces = options.moneyDecimalPlaces,
                zoneName = options.zoneName,
                tenantZone = options.tenantZone,
                printedAt = options.printedAt,
                reprint = options.reprint,
                detailsRemoved = options.detailsRemoved,
            ),
        ),
    ) { outcome ->
        onResult(
            if (outcome is PrintOutcome.Printed) R.string.oot_print_sent else R.string.oot_print_failed,
            outcome as? PrintOutcome.Failed,
        )
    }
}
