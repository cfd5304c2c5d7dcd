/*
 * Turns an online order into a printed slip. The printing path is a chain of three functions: the
 * shortest applies default Options, the next drops the failure detail, and the diagnostic one
 * resolves every label from string resources, picks a column width, renders the slip and submits
 * it to the spooler. OnlineOrderSlip.render only builds ESC/POS bytes and never touches a printer.
 * It writes sections in a fixed order: shop header, order kind and time, order id, schedule,
 * receiver block, items, charges, total, payment state, rider payout, print stamp and cut. A null
 * target stops the chain before anything is rendered.
 */
package com.garnevel.core.fnbui

import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.feature.printing.EscPos
import java.io.IOException
import java.math.BigDecimal
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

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
    // Options() is built here, so its printedAt default is the time of this call and the slip
    // carries a "Printed" stamp with the current time.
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
    // The failed outcome is discarded, so callers of this overload see only the resource id.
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
    // Without a target nothing is rendered or submitted. The caller gets the no-printer message
    // with a null failure.
    if (target == null) {
        onResult(R.string.oot_print_no_printer, null)
        return
    }
    // The arguments are positional and map one-to-one onto the Labels fields in declaration order.
    // Reordering either the resources here or the fields in Labels silently prints text under the
    // wrong heading. Only the title depends on the order, choosing between the delivery and pickup
    // resource by isDelivery.
    val labels = OnlineOrderSlip.Labels(
        text(if (order.isDelivery) R.string.oot_slip_title else R.string.oot_slip_pickup_title),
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
        // A printer reporting zero or negative columns is treated as unknown and gets the 80 mm
        // thermal width.
        target.columns.takeIf { it > 0 } ?: EscPos.columnsFor(PaperSize.Thermal80)
    }
    // Exactly one rendered document is submitted. A Printed outcome maps to the sent message and
    // any other outcome to the failed message. Only a Failed outcome is forwarded as diagnostics;
    // other non-Printed outcomes forward null.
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

/**
 * Renders an online order as an ESC/POS receipt-printer slip.
 */
object OnlineOrderSlip {

    /**
     * The words printed on the slip. Every label has an English default; a caller
     * passes its own text to localise the slip.
     */
    data class Labels(
        val title: String = "DELIVERY SLIP",
        val customer: String = "Customer",
        val phone: String = "Phone",
        val address: String = "Address",
        val note: String = "Rider note",
        val items: String = "Items",
        val fee: String = "Delivery fee",
        val total: String = "Total",
        val riderCollects: String = "Rider collects",
        val paid: String = "Paid",
        val pin: String = "Map pin",
        /** Applied credit, printed as a deduction in the charge breakdown. */
        val credit: String = "QuickDrop credit",
        /** Bold kind line for a delivery. */
        val deliveryKind: String = "DELIVERY",
        /** Bold kind line for a pickup. */
        val pickupKind: String = "PICKUP",
        /** Label for the scheduled time on a pickup. */
        val pickupAt: String = "Pickup at",
        /** Label for the scheduled time on a delivery. */
        val readyBy: String = "Ready by",
        /** Printed in place of customer details that were removed. */
        val detailsRemoved: String = "Customer details removed",
        val zone: String = "Zone",
        val rider: String = "Rider",
        val selfDelivery: String = "Our own rider delivers",
        val specialRequest: String = "Request",
        /** Charge breakdown, printed only when a fee, discount or credit is present. */
        val subtotal: String = "Subtotal",
        val pickupFee: String = "Packaging fee",
        val discount: String = "Discount",
        /** Payment state lines. */
        val paidByQr: String = "PAID - paid by QR",
        val qrAwaitingSlip: String = "PAY BY QR - waiting for the payment slip",
        val qrCheckSlip: String = "PAY BY QR - check payment slip",
        /** %1 the grand total. */
        val cashAtPickup: String = "CASH AT PICKUP - collect %1\$s",
        val cashOnDelivery: String = "CASH ON DELIVERY - rider collects %1\$s",
        val cashOnSelfDelivery: String = "CASH ON DELIVERY - staff collects %1\$s",
        /** %1 the platform name ("GrabFood"). */
        val paidViaPlatform: String = "PAID ON %1\$s",
        /** Printed beside the rider payout on a delivery the shop doesn't run itself. */
        val giveRider: String = "Give the rider",
        /** Stamp at the foot of the slip: %1 the print time in the tenant zone. */
        val printedAt: String = "Printed %1\$s",
        /** The stamp used on a reprint. */
        val reprintedAt: String = "Reprinted %1\$s",
    )

    /** All options have defaults, so a call site sets only what it knows. */
    data class Options(
        val shopName: String = "",
        val currencySymbol: String = "",
        val moneyDecimalPlaces: Int = 2,
        val zoneName: String? = null,
        val tenantZone: ZoneId? = null,
        val printedAt: OffsetDateTime? = OffsetDateTime.now(),
        val reprint: Boolean = false,
        val detailsRemoved: Boolean = false,
        val paperSize: PaperSize? = null,
    )

    /** Formats an amount, prefixed with the currency symbol when the printer can show it. */
    fun formatMoney(amount: BigDecimal, currencySymbol: String = "", minimumDecimals: Int = 2): String =
        printableSymbol(currencySymbol) +
            NumberFormats.money(amount, minimumDecimals)

    /**
     * Builds the complete slip as a byte array, including the trailing paper cut. Callers may pass
     * labels, width and money formatting independently, and every argument except the order has a
     * default.
     */
    fun render(
        order: OrderRequest,
        labels: Labels = Labels(),
        columns: Int = EscPos.defaultColumnsFor(PaperSize.Thermal80),
        /** Optional money formatter; absent, amounts go through [formatMoney] with
         * [currencySymbol] and [moneyDecimalPlaces]. */
        formatAmount: ((BigDecimal) -> String)? = null,
        /** Printed in bold at the head when not blank. */
        shopName: String = "",
        currencySymbol: String = "",
        moneyDecimalPlaces: Int = 2,
        /** The delivery zone name, printed on a delivery. */
        zoneName: String? = null,
        /** Zone used for every printed time; null keeps each time's own offset. */
        tenantZone: ZoneId? = null,
        /** The print time for the dated stamp. Null omits the stamp. */
        printedAt: OffsetDateTime? = null,
        reprint: Boolean = false,
        detailsRemoved: Boolean = false,
    ): ByteArray {
        // Clamping to at least 1 keeps every wrap width, separator line and column split positive
        // even if a caller passes zero or a negative width.
        val cols = columns.coerceAtLeast(1)
        // A supplied formatter replaces formatMoney entirely, so currencySymbol and
        // moneyDecimalPlaces are ignored when formatAmount is given.
        val money = formatAmount ?: { amount -> formatMoney(amount, currencySymbol, moneyDecimalPlaces) }
        // Every printed time goes through stamp, so all times on one slip share the tenant zone. A
        // null time stays null.
        fun stamp(time: OffsetDateTime?) = time?.let { inTenantZone(it, tenantZone) }
        val isDelivery = order.isDelivery
        val buffer = EscPos.Buffer().beginDocument()

        if (shopName.isNotBlank()) {
            buffer.write(EscPos.BOLD_ON)
            writeCentered(buffer, shopName, cols)
            buffer.write(EscPos.BOLD_OFF)
        }
        writeCentered(buffer, order.channelLabel, cols)
        buffer.line(EscPos.equalLine(cols))

        val kind = if (isDelivery) labels.deliveryKind else labels.pickupKind
        // stamp returns non-null for a non-null input, so the !! holds. With no orderMade the kind
        // prints alone, without a time column.
        val placedTime = order.orderMade?.let { stamp(it)!!.format(timeFormatter) }
        buffer.write(EscPos.BOLD_ON)
        buffer.line(
            if (placedTime != null) EscPos.formatTwoColumns(kind, placedTime, cols) else kind,
        )
        buffer.write(EscPos.BOLD_OFF)
        // Blank identifiers count as missing. The id falls back from orderNo to externalOrderId to
        // the first 8 characters of orderRequestId's string form.
        val orderId = order.orderNo?.ifBlank { null }
            ?: order.externalOrderId?.ifBlank { null }
            ?: order.orderRequestId.toString().take(8)
        // Double-size text takes two cells per character, so the id wraps at half the width; at 48
        // columns it wraps at 24. Size and alignment are reset right after so later lines print
        // normally.
        buffer.write(EscPos.ALIGN_CENTER).write(EscPos.DOUBLE_ON)
        EscPos.wrap(orderId, (cols / 2).coerceAtLeast(1)).forEach(buffer::line)
        buffer.write(EscPos.NORMAL_SIZE).write(EscPos.ALIGN_LEFT)
        order.scheduledPickup?.let {
            val scheduled = stamp(it)!!
            // The reference day is the order's placement time, or the print time when there is
            // none. A scheduled slot on a different day prints as dd/MM HH:mm, while the same day
            // prints HH:mm only. With no reference at all, only the time prints.
            val placed = stamp(order.orderMade ?: printedAt)?.toLocalDate()
            val slot = if (placed != null && scheduled.toLocalDate() != placed) {
                scheduled.format(dayFormatter)
            } else {
                scheduled.format(timeFormatter)
            }
            val label = if (isDelivery) labels.readyBy else labels.pickupAt
            buffer.line(EscPos.formatTwoColumns(label, slot, cols))
        }
        buffer.line(EscPos.dashLine(cols))

        // A non-blank delivery contact overrides the customer. The delivery phone below follows
        // the same rule, so name and phone can come from different people only if just one
        // delivery field is filled.
        val receiverName = order.deliveryContactName?.takeIf(String::isNotBlank)
            ?: order.customerName.trim()
        if (receiverName.isNotBlank()) {
            buffer.write(EscPos.BOLD_ON)
            writeWrapped(buffer, receiverName, cols)
            buffer.write(EscPos.BOLD_OFF)
        }
        val receiverPhone = order.deliveryContactPhone?.takeIf(String::isNotBlank)
            ?: order.customerPhone.trim()
        // Either the caller's flag or the retention check hides the phone, address, zone, pin and
        // note. The rider name and self-delivery line below still print.
        val personalDetailsRemoved = detailsRemoved ||
            isLateScrubbedReprint(order, isDelivery, receiverPhone, printedAt)

        if (personalDetailsRemoved) {
            writeWrapped(buffer, labels.detailsRemoved, cols)
        } else {
            appOrderPaperPhone(receiverPhone)?.let {
                buffer.labelled(labels.phone, it, cols)
            }

            if (isDelivery) {
                order.deliveryAddressText.takeIf(String::isNotBlank)?.let {
                    writeWrapped(buffer, it, cols)
                }
                zoneName?.trim()?.takeIf(String::isNotBlank)?.let {
                    buffer.labelled(labels.zone, it, cols)
                }
                // toPlainString keeps the coordinates in positional notation rather than
                // scientific notation.
                order.deliveryPin?.let { (lat, lng) ->
                    buffer.labelled(
                        labels.pin,
                        "${lat.toPlainString()}, ${lng.toPlainString()}",
                        cols,
                    )
                }
                order.deliveryNotes?.takeIf(String::isNotBlank)?.let {
                    writeWrapped(buffer, it, cols, prefix = "${labels.note}: ")
                }
            }
        }
        order.driverName?.takeIf(String::isNotBlank)?.let {
            buffer.labelled(labels.rider, it, cols)
        }
        if (isDelivery && order.khaiSelfDelivery) {
            writeWrapped(buffer, labels.selfDelivery, cols)
        }

        buffer.line(EscPos.dashLine(cols))
        // Each item prints one line with its quantity and after-tax subtotal, followed by its
        // non-blank options and note. stripTrailingZeros turns a quantity of 2.000 into "2" and
        // 1.50 into "1.5".
        order.items.forEach { item ->
            val qty = item.quantity.stripTrailingZeros().toPlainString()
            buffer.line(
                EscPos.formatTwoColumns(
                    "$qty x ${item.name}",
                    money(item.subTotalAfterTax),
                    cols,
                ),
            )
            item.options.filter(String::isNotBlank).forEach { option ->
                writeWrapped(buffer, option, cols, prefix = "  + ")
            }
            item.notes?.takeIf(String::isNotBlank)?.let { note ->
                writeWrapped(buffer, note, cols, prefix = "  * ")
            }
        }
        order.specialRequest?.takeIf(String::isNotBlank)?.let {
            writeWrapped(buffer, it, cols, prefix = "${labels.specialRequest}: ")
        }

        buffer.line(EscPos.dashLine(cols))
        // The subtotal is the sum of the printed item amounts, not a stored order field. It
        // appears only when a fee, discount or credit is positive, so a plain order goes straight
        // to the total.
        val subtotal = order.items.fold(BigDecimal.ZERO) { acc, item ->
            acc.add(item.subTotalAfterTax)
        }
        val fee = order.methodCharge
        val discount = order.marketplaceDiscount
        val credit = order.creditApplied
        if (fee.signum() > 0 || discount.signum() > 0 || credit.signum() > 0) {
            buffer.line(EscPos.formatTwoColumns(labels.subtotal, money(subtotal), cols))
            if (fee.signum() > 0) {
                val feeLabel = if (isDelivery) labels.fee else labels.pickupFee
                buffer.line(EscPos.formatTwoColumns(feeLabel, money(fee), cols))
            }
            if (discount.signum() > 0) {
                // Discount and credit are printed as deductions with a leading minus. The fee
                // label depends on the order kind.
                buffer.line(EscPos.formatTwoColumns(labels.discount, "-${money(discount)}", cols))
            }
            if (credit.signum() > 0) {
                buffer.line(EscPos.formatTwoColumns(labels.credit, "-${money(credit)}", cols))
            }
        }
        // The grand total comes from the order rather than being recomputed from the lines above.
        // The same formatted string fills the cash-collection message.
        val grand = money(order.grandTotal)
        buffer.write(EscPos.BOLD_ON)
        buffer.line(EscPos.formatTwoColumns(labels.total, grand, cols))
        buffer.write(EscPos.BOLD_OFF)
        buffer.line(EscPos.equalLine(cols))

        // A null or blank payment message prints nothing; otherwise it prints in bold, wrapped.
        paymentStateLine(order, isDelivery, labels, grand)
            ?.takeIf(String::isNotBlank)
            ?.let {
                buffer.write(EscPos.BOLD_ON)
                writeWrapped(buffer, it, cols)
                buffer.write(EscPos.BOLD_OFF)
            }

        // Rider payout in sen, printed for deliveries the shop doesn't run itself.
        if (isDelivery && !order.khaiSelfDelivery) {
            // The explicit rider payout wins when positive, otherwise the shop-paid amount is
            // used. Both are in sen, so valueOf with scale 2 turns 1250 into 12.50.
            val riderPayout = order.payRiderSen
                .takeIf { it > 0L }
                ?: order.shopPaysRiderSen
            if (riderPayout > 0L) {
                buffer.line(
                    EscPos.formatTwoColumns(
                        labels.giveRider,
                        money(BigDecimal.valueOf(riderPayout, 2)),
                        cols,
                    ),
                )
            }
        }
        // The stamp prints only when printedAt is set, preceded by a blank line. The reprint flag
        // only swaps the label.
        stamp(printedAt)?.let {
            val stamp = it.format(printedFormatter)
            val text = formatMessage(if (reprint) labels.reprintedAt else labels.printedAt, stamp)
            buffer.line("")
            writeCentered(buffer, text, cols)
        }
        // The two blank lines feed the last printed text past the cutter before the cut command.
        buffer.line("")
        buffer.line("")
        buffer.write(
            EscPos.PAPER_CUT,
        )
        return buffer.toByteArray()
    }

    /** True when a print made after the retention window finds the customer's phone,
     *  and on a delivery the address, pin and notes, already cleared. */
    internal fun isLateScrubbedReprint(
        order: OrderRequest,
        isDelivery: Boolean,
        phone: String,
        printedAt: OffsetDateTime?,
    ): Boolean {
        // Without a placement or acceptance time, or without a print time, the slip is never
        // treated as scrubbed.
        val placedAt = order.orderMade ?: order.acceptedAt ?: return false
        val reprintedAt = printedAt ?: return false
        // Prints within 72 hours of placement never count as scrubbed. At 71 hours the result is
        // false; from 72 hours on, the remaining checks decide.
        if (Duration.between(placedAt, reprintedAt) < RETENTION_WINDOW) return false
        // For a pickup only the phone must be blank. A delivery also needs an empty address, no
        // pin and a blank note.
        val deliveryDetailRemoved = !isDelivery ||
            (
                order.deliveryAddressText.isBlank() &&
                    order.deliveryPin == null &&
                    order.deliveryNotes.isNullOrBlank()
            )
        return phone.isBlank() && deliveryDetailRemoved
    }

    /**
     * The branches are tried in order, so verification beats everything. A verified transfer
     * prints paid-by-QR; a verified non-transfer prints the platform line if there is a platform,
     * else plain paid. An unverified transfer prints check-slip when a slip exists, else
     * awaiting-slip. Cash on delivery and platformless orders print a collect-the-total line.
     * Anything else prints the platform line, or null when there is no platform.
     */
    private fun paymentStateLine(
        order: OrderRequest,
        isDelivery: Boolean,
        labels: Labels,
        grand: String,
    ): String? = when {
        order.isPaymentVerified -> if (order.isTransfer) labels.paidByQr
        else order.externalPlatform?.takeIf(String::isNotBlank)?.let { platform ->
            formatMessage(labels.paidViaPlatform, platform)
        } ?: labels.paid
        order.isTransfer && order.hasPaymentSlip -> labels.qrCheckSlip
        order.isTransfer -> labels.qrAwaitingSlip
        order.isCashOnDelivery -> formatMessage(
            if (order.khaiSelfDelivery) labels.cashOnSelfDelivery else labels.cashOnDelivery,
            grand,
        )
        isDelivery && order.externalPlatform.isNullOrBlank() -> formatMessage(
            if (order.khaiSelfDelivery) labels.cashOnSelfDelivery else labels.cashOnDelivery,
            grand,
        )
        !isDelivery && order.externalPlatform.isNullOrBlank() -> formatMessage(
            labels.cashAtPickup,
            grand,
        )
        else -> order.externalPlatform?.takeIf(String::isNotBlank)?.let { platform ->
            formatMessage(labels.paidViaPlatform, platform)
        }
    }

    // Fills the %1$s or %s slot; a template without one gets the argument appended.
    private fun formatMessage(template: String, arg: String): String {
        // A template without a placeholder still shows its argument: "Paid" with "X" becomes "Paid
        // X".
        if (!template.contains("%1\$s") && !template.contains("%s")) {
            return "$template $arg"
        }
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, template, arg)
    }

    /**
     * Blank text writes nothing, not even alignment codes. Alignment is restored to left so
     * following lines are unaffected.
     */
    private fun writeCentered(buffer: EscPos.Buffer, text: String, cols: Int) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        buffer.write(EscPos.ALIGN_CENTER)
        EscPos.wrap(clean, cols).forEach(buffer::line)
        buffer.write(EscPos.ALIGN_LEFT)
    }

    private fun writeWrapped(
        buffer: EscPos.Buffer,
        text: String,
        cols: Int,
        prefix: String = "",
    ) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val width = cols.coerceAtLeast(1)
        if (prefix.isEmpty()) {
            EscPos.wrap(clean, width).forEach(buffer::line)
            return
        }
        // The prefix width is measured in printer cells rather than characters. If the prefix
        // would leave four cells or fewer for text, prefix and text are wrapped together.
        val prefixWidth = EscPos.cells(prefix)
        if (prefixWidth >= width - 4) {
            EscPos.wrap(prefix + clean, width).forEach(buffer::line)
            return
        }
        // Continuation lines are indented by the prefix width. At 32 columns with a 12-cell
        // prefix, the text wraps at 20 and each later line starts with 12 spaces.
        val hangingIndent = " ".repeat(prefixWidth)
        EscPos.wrap(clean, (width - prefixWidth).coerceAtLeast(1)).forEachIndexed { index, line ->
            buffer.line((if (index == 0) prefix else hangingIndent) + line)
        }
    }

    // Moves a time into the tenant zone; without a zone the time stays as given.
    private fun inTenantZone(time: OffsetDateTime, zone: ZoneId?): OffsetDateTime =
        zone?.let { time.atZoneSameInstant(it).toOffsetDateTime() }
            ?: time

    /**
     * A symbol containing any character outside these two code ranges is dropped, so the amount
     * prints without it. An empty symbol passes the check and stays empty.
     */
    private fun printableSymbol(symbol: String): String {
        val thermalCodePage = symbol.all { char ->
            char.code < 0x80 || char.code in 0x0e01..0x0e5b
        }
        return if (thermalCodePage) symbol else ""
    }

    /**
     * Locale.US keeps the printed digits and separators fixed whatever the device locale is.
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    private val dayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.US)
    private val printedFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.US)

    /**
     * Used only by isLateScrubbedReprint, measured from the placement or acceptance time to the
     * print time.
     */
    private val RETENTION_WINDOW: Duration = Duration.ofHours(72)
}
