package com.garnevel.feature.printing

import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.GoldBuyBackPaymentMethod
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Renders receipts as ESC/POS byte arrays. Each render builds its own Buffer, so calls share no
 * output state. zone and accountNo are lambdas, so they are read when used rather than fixed when
 * the renderer is built.
 */
class EscPosReceiptRenderer(
    private val fallbackCulture: String = "en-US",
    private val guestGroupLabel: String = "PLATE",
    private val feedbackBaseUrl: String = "",
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val accountNo: () -> String = { "" }) {

    private fun strings(design: ReceiptDesign): PrintStrings {
        // A null or empty defaultLanguage falls back to fallbackCulture. A whitespace-only value
        // is passed through as is.
        val raw = design.defaultLanguage?.takeIf { it.isNotEmpty() } ?: fallbackCulture
        return PrintStrings.of(raw)
    }

    private fun getChitStrings(): PrintStrings {
        return PrintStrings.of(fallbackCulture)
    }

    fun renderGoldBuyBackSlip(
        buyBack: GoldBuyBack,
        till: SalesTill?,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign
    ): ByteArray {
        val cols = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val b = EscPos.Buffer()
        b.beginDocument()
        writeStoreHeader(b, design, store)
        b.line(EscPos.dashLine(cols))

        // Bold banner -- the slip the cashier hands to the seller.
        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.DOUBLE_ON)
        b.write(EscPos.BOLD_ON)
        b.line("GOLD PURCHASE")
        // Size and bold are printer state that persists, so both are reset here. Otherwise every
        // following line would print double-size.
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)
        // The void marker prints before ALIGN_LEFT, so it stays centred under the banner.
        if (buyBack.isRevoked) {
            b.write(EscPos.BOLD_ON)
            b.line("** VOID **")
            b.write(EscPos.BOLD_OFF)
        }
        b.write(EscPos.ALIGN_LEFT)
        b.labelled("No:", buyBack.no, cols)
        b.labelled("Date:", formatDateTime(buyBack.timestamp), cols)
        till?.no?.takeIf { it.isNotBlank() }?.let { b.labelled("Till:", it, cols) }
        buyBack.cashier?.takeIf { it.isNotBlank() }?.let { b.labelled("Cashier:", it, cols) }
        // Falls back to the device number. The line is dropped only when both name and number are
        // blank.
        device.name.ifBlank { device.no }.takeIf { it.isNotBlank() }?.let { b.labelled("Terminal:", it, cols) }
        b.line(EscPos.dashLine(cols))

        // Seller block -- this is who the payout goes to.
        b.labelled("Seller:", (buyBack.customerName ?: "").ifBlank { "-" }, cols)
        // The first non-null field wins, in this order. If that field is blank, no ID line is
        // printed, even when a later field holds a value.
        val idNumber = buyBack.sellerIdNumber ?: buyBack.icNumber ?: buyBack.passportNumber ?: buyBack.nationalId
        if (!idNumber.isNullOrBlank()) {
            val idType = buyBack.sellerIdType?.let { " ($it)" } ?: ""
            b.labelled("Seller ID$idType:", maskId(idNumber), cols)
        }
        buyBack.customerPhone?.takeIf { it.isNotBlank() }?.let { b.labelled("Phone:", it, cols) }
        b.line(EscPos.equalLine(cols))

        // One block per bought item: weights, deduction, rate and amount.
        for (item in buyBack.items) {
            b.line(item.description.ifBlank { "Old gold" })
            b.labelled("  Purity:", item.purityCode, cols)
            b.line(EscPos.formatTwoColumns("  Gross wt:", "${gramsG3(item.grossWeightGrams)} g", cols))
            // Only a positive deduction gets a line. Zero or negative values are omitted.
            if (item.deductionGrams > BigDecimal.ZERO) {
                val reason = item.deductionReason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                b.line(EscPos.formatTwoColumns("  Deduction:", "-${gramsG3(item.deductionGrams)} g$reason", cols))
            }
            b.line(EscPos.formatTwoColumns("  Net wt:", "${gramsG3(item.netWeightGrams)} g", cols))
            b.line(EscPos.formatTwoColumns("  Rate/g:", EscPos.formatMoney(item.ratePerGram), cols))
            b.line(EscPos.formatTwoColumns("  Amount:", EscPos.formatMoney(item.amount), cols))
        }

        b.line(EscPos.equalLine(cols))
        b.line(EscPos.formatTwoColumns("Total net wt:", "${gramsG3(buyBack.totalNetWeightGrams)} g", cols))
        b.write(EscPos.DOUBLE_ON)
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns("PAID OUT:", EscPos.formatMoney(buyBack.totalAmount), cols))
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)
        b.labelled("Settlement:", buyBackSettlementLabel(buyBack), cols)
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.ALIGN_CENTER)
        b.line("Seller's signature")
        // The blank feeds leave room to sign above the closing rule.
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.line(EscPos.dashLine(cols))
        // Feeds paper before the cut so the last printed line is not cut through.
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    /** Masks all but the last four characters of an ID so the slip never prints it in full. */
    private fun maskId(raw: String): String {
        val value = raw.trim()
        // Four characters or fewer are masked in full, so "1234" prints as "****". Longer values
        // keep their tail, so "A1234567" prints as "****4567".
        if (value.length <= 4) return "*".repeat(value.length)
        return "*".repeat(value.length - 4) + value.takeLast(4)
    }

    private fun buyBackSettlementLabel(buyBack: GoldBuyBack): String = when {
        // A linked offset ticket overrides the payment method, so a trade-in never prints as "Bank
        // transfer". Any method other than BankTransfer prints as "Cash".
        buyBack.offsetTicketId != null ->
            "Trade-in" + (buyBack.offsetTicketNo?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
        buyBack.paymentMethod == GoldBuyBackPaymentMethod.BankTransfer -> "Bank transfer"
        else -> "Cash"
    }

    fun renderCashMovementSlip(
        movement: CashMovement,
        till: SalesTill,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign
    ): ByteArray {
        val cols = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val b = EscPos.Buffer()
        b.beginDocument()
        writeStoreHeader(b, design, store)
        b.line(EscPos.dashLine(cols))

        // Bold banner makes the slip unmistakably a till payment / cashout.
        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.DOUBLE_ON)
        b.write(EscPos.BOLD_ON)
        b.line(cashMovementSlipTitle(movement.type))
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)
        b.write(EscPos.ALIGN_LEFT)

        // Unlike the gold slip, the Terminal line here always prints, even when both name and
        // number are blank.
        val deviceName = device.name.ifBlank { device.no }
        // Uses the recorded performer first, then the till's cashier. If both are missing, an
        // empty Cashier value prints.
        val operator = movement.performedByName?.takeIf { it.isNotBlank() } ?: (till.cashier ?: "")

        // No Slip ID line is printed while the id equals EMPTY_UUID.
        if (movement.cashMovementId != EMPTY_UUID)
            b.labelled("Slip ID:", shortId(movement.cashMovementId), cols)
        b.labelled("Date:", formatDateTime(movement.timestamp), cols)
        b.labelled("Till:", till.no, cols)
        b.labelled("Cashier:", operator, cols)
        b.labelled("Terminal:", deviceName, cols)

        b.line(EscPos.equalLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns("Amount:", EscPos.formatMoney(movement.amount), cols))
        b.write(EscPos.BOLD_OFF)

        movement.category?.takeIf { it.isNotBlank() }?.let { b.labelled("Category:", it, cols) }
        movement.title?.takeIf { it.isNotBlank() }?.let { b.labelled("Title:", it, cols) }
        movement.referenceNo?.takeIf { it.isNotBlank() }?.let { b.labelled("Reference:", it, cols) }
        movement.note?.takeIf { it.isNotBlank() }?.let { b.labelled("Note:", it, cols) }

        // The attachment count takes precedence. The single imageStoreId shows only when the list
        // is empty.
        val photoCount = movement.attachments.size
        if (photoCount > 0) {
            b.line(EscPos.formatTwoColumns("Photos:", photoCount.toString(), cols))
        } else if (!movement.imageStoreId.isNullOrBlank()) {
            b.line(EscPos.formatTwoColumns("Photo:", "Attached", cols))
        }

        if (movement.denominations.isNotEmpty()) {
            b.line(EscPos.equalLine(cols))
            b.write(EscPos.BOLD_ON)
            b.line("DENOMINATIONS")
            b.write(EscPos.BOLD_OFF)
            // Largest denomination first. The sort returns a new list and keeps the original order
            // for equal values.
            for (d in movement.denominations.sortedByDescending { it.value }) {
                val label = "${formatDenomination(d)} x ${d.count}"
                b.line(EscPos.formatTwoColumns(label, EscPos.formatMoney(d.total), cols))
            }
        }

        b.line(EscPos.dashLine(cols))
        b.line("Cashier Signature")
        b.line("")
        b.line("____________________________")

        b.line("Checked By")
        b.line("")
        b.line("____________________________")
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    fun renderConsignmentDeliveryDocket(
        docket: ConsignmentDocket,
        store: Store,
        design: ReceiptDesign
    ): ByteArray {
        val cols = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val s = strings(design)
        val b = EscPos.Buffer()
        b.beginDocument()
        writeStoreHeader(b, design, store)
        b.line(EscPos.dashLine(cols))
        writeDocumentTitle(b, s.consignmentDeliveryTitle, cols)
        b.line(EscPos.dashLine(cols))

        b.labelled(s.ref, docket.no, cols)
        b.labelled(s.date, formatDateTime(docket.timestamp), cols)
        b.labelled(s.vendor, docket.supplierName, cols)
        docket.supplierCode?.takeIf { it.isNotBlank() }
            ?.let { b.labelled(s.supplierCode, it, cols) }
        docket.handledBy?.takeIf { it.isNotBlank() }
            ?.let { b.labelled(s.receivedBy, it, cols) }

        b.line(EscPos.equalLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns(s.item, s.qtyValueHeader, cols))
        b.write(EscPos.BOLD_OFF)
        for (l in docket.lines) {
            // Quantity and value share the right-hand column. The unit price goes on its own
            // indented line below.
            val qty = "${qtyG29(l.deliveredQuantity)} ${EscPos.formatMoney(l.deliveredValue)}"
            b.line(EscPos.formatTwoColumns(l.productName, qty, cols))
            b.line("  @ ${EscPos.formatMoney(l.unitPrice)}")
        }
        b.line(EscPos.equalLine(cols))

        b.line(EscPos.formatTwoColumns(s.units, qtyG29(docket.deliveredUnits), cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns(s.deliveredValue, EscPos.formatMoney(docket.deliveredValue), cols))
        b.write(EscPos.BOLD_OFF)
        b.line(EscPos.formatTwoColumns(s.vendorShare, "${qtyG29(docket.vendorSharePercent)}%", cols))

        b.line(EscPos.dashLine(cols))
        for (n in EscPos.wrap(s.goodsStayVendorProperty, cols)) b.line(n)

        writeVendorSignatures(b, cols, s.vendorSignature, s.receivedBySignature)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    private companion object {
        const val MAX_PASS_THROUGH_SPLIT_LINES = 15
        /**
         * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every
         * render.
         */
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
