package com.garnevel.feature.printing

import com.garnevel.core.model.Address
import com.garnevel.core.model.CashDenomination
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.ConsignmentPayout
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GiftCollectionStatus
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.GoldBuyBackPaymentMethod
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.KitchenOrderPriority
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.MakingChargeMode
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.Store
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillClosurePassThroughSummary
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.companyRegistrationNo
import com.garnevel.core.model.consolidateReceiptLines
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Renders receipts as ESC/POS byte arrays. Each render builds its own Buffer, so calls share no
 * output state. zone and accountNo are lambdas, so they are read when used rather than fixed when
 * the renderer is built.
 */
class EscPosReceiptRenderer(
    /** Language used when the design has none; it also picks the drawer-activity strings. */
    private val fallbackCulture: String = "en-US",
    /** Word used to label guest groups, passed through [PrintStrings.groupLabel]. */
    private val guestGroupLabel: String = "PLATE",
    /** Base URL of the feedback page. Blank = no feedback QR is printed. */
    private val feedbackBaseUrl: String = "",
    /** Tenant zone for displayed times; `null` ⇒ as-stored. */
    private val zone: () -> ZoneId? = { ZoneId.systemDefault() },
    /**
     * Supplies the account number passed to [ReceiptMyInvoisQrUrlBuilder.urlFor].
     * Read each time a QR is rendered.
     */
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
            b.line(EscPos.formatTwoColumns("  Gross wt:", "${gramsText(item.grossWeightGrams)} g", cols))
            // Only a positive deduction gets a line. Zero or negative values are omitted.
            if (item.deductionGrams > BigDecimal.ZERO) {
                val reason = item.deductionReason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                b.line(EscPos.formatTwoColumns("  Deduction:", "-${gramsText(item.deductionGrams)} g$reason", cols))
            }
            b.line(EscPos.formatTwoColumns("  Net wt:", "${gramsText(item.netWeightGrams)} g", cols))
            b.line(EscPos.formatTwoColumns("  Rate/g:", EscPos.formatMoney(item.ratePerGram), cols))
            b.line(EscPos.formatTwoColumns("  Amount:", EscPos.formatMoney(item.amount), cols))
        }

        b.line(EscPos.equalLine(cols))
        b.line(EscPos.formatTwoColumns("Total net wt:", "${gramsText(buyBack.totalNetWeightGrams)} g", cols))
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
            for (d in movement.denominations.sortedWith(CashMovementSlipComparator<CashDenomination>())) {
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
            val qty = "${plainQuantity(l.deliveredQuantity)} ${EscPos.formatMoney(l.deliveredValue)}"
            b.line(EscPos.formatTwoColumns(l.productName, qty, cols))
            b.line("  @ ${EscPos.formatMoney(l.unitPrice)}")
        }
        b.line(EscPos.equalLine(cols))

        b.line(EscPos.formatTwoColumns(s.units, plainQuantity(docket.deliveredUnits), cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns(s.deliveredValue, EscPos.formatMoney(docket.deliveredValue), cols))
        b.write(EscPos.BOLD_OFF)
        b.line(EscPos.formatTwoColumns(s.vendorShare, "${plainQuantity(docket.vendorSharePercent)}%", cols))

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
        /** Display format with seconds. */
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Display format — time only, second precision (receipts). */
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

        /** Display format — clock date (non-Thai receipts). */
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }


    /**
     * The stock-collection docket, handed to the vendor.
     *
     * Sections:
     *  a. Header — this store, the document title, reference, date/time and the vendor.
     *  b. Per-consignment line block.
     *  c. Totals.
     *  d. Business terms — how the vendor gets paid.
     *  e. Two blank signature pads.
     */
    fun renderConsignmentCollectionDocket(
        docket: ConsignmentDocket,
        store: Store,
        design: ReceiptDesign,
    ): ByteArray {
        val columns = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val strings = strings(design)
        val buffer = EscPos.Buffer()
        buffer.beginDocument()

        writeStoreHeader(buffer, design, store)
        buffer.line(EscPos.dashLine(columns))
        // The document name, centred.
        writeDocumentTitle(buffer, strings.collectionAndCountTitle, columns)
        buffer.line(EscPos.dashLine(columns))
        buffer.labelled(strings.ref, docket.no, columns)
        buffer.labelled(strings.date, formatDateTime(docket.timestamp), columns)
        // The vendor, then a note that the count was done with the vendor present.
        buffer.labelled(strings.vendor, docket.supplierName, columns)
        EscPos.wrap(strings.countedWithVendorPresent, columns).forEach { buffer.line(it) }
        buffer.line(EscPos.equalLine(columns))

        // One block per consignment.
        docket.lines.forEachIndexed { index, line ->
            if (index > 0) buffer.line(EscPos.dashLine(columns))
            buffer.write(EscPos.BOLD_ON)
            EscPos.wrap(line.productName, columns).forEach { buffer.line(it) }
            // Bold is switched off straight after the name, so the count lines print plain.
            buffer.write(EscPos.BOLD_OFF)
            // The physical count — delivered and counted back.
            buffer.line(
                EscPos.formatTwoColumns("  " + strings.delivered, plainQuantity(line.deliveredQuantity), columns),
            )
            buffer.line(
                EscPos.formatTwoColumns("  " + strings.countedBack, plainQuantity(line.returnedQuantity), columns),
            )
            // A null count or collection prints no line, but a zero prints as 0. Own use and waste
            // below are the opposite: they are skipped whenever they are zero.
            val closingCount = line.closingCountQuantity
            if (closingCount != null) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.onShelf, plainQuantity(closingCount), columns),
                )
            }
            val collected = line.collectedQuantity
            if (collected != null) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.collected, plainQuantity(collected), columns),
                )
            }
            if (line.ownUseQuantity.signum() != 0) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.ownUse, plainQuantity(line.ownUseQuantity), columns),
                )
            }
            if (line.wasteQuantity.signum() != 0) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.waste, plainQuantity(line.wasteQuantity), columns),
                )
            }
            // Physically sold, POS net sold, then the variance between them.
            buffer.line(
                EscPos.formatTwoColumns(
                    "  " + strings.physicalSold,
                    plainQuantity(line.physicalSoldQuantity),
                    columns,
                ),
            )
            buffer.line(
                EscPos.formatTwoColumns(
                    "  " + strings.posNetSold,
                    plainQuantity(line.posNetSoldQuantity),
                    columns,
                ),
            )
            // signedQty adds "+" only when the value is positive, so a zero variance prints
            // without a sign.
            buffer.line(
                EscPos.formatTwoColumns("  " + strings.variance, signedQty(line.varianceQuantity), columns),
            )
            // Payable: POS net quantity at the unit price, with the line amount.
            val payableRef = "  ${strings.payable} ${plainQuantity(line.posNetSoldQuantity)}@" +
                EscPos.formatMoney(line.unitPrice)
            buffer.write(EscPos.BOLD_ON)
            buffer.line(
                EscPos.formatTwoColumns(payableRef, EscPos.formatMoney(line.payableAmount), columns),
            )
            buffer.write(EscPos.BOLD_OFF)
        }

        // Totals subtotal.
        buffer.line(EscPos.equalLine(columns))
        buffer.line(
            EscPos.formatTwoColumns(strings.physicalSoldTotal, plainQuantity(docket.physicalSoldUnits), columns),
        )
        buffer.line(
            EscPos.formatTwoColumns(strings.posNetSoldTotal, plainQuantity(docket.posNetSoldUnits), columns),
        )
        buffer.line(
            EscPos.formatTwoColumns(strings.varianceTotal, signedQty(docket.varianceUnits), columns),
        )

        // c. Totals — prominent.
        buffer.line(EscPos.dashLine(columns))
        buffer.write(EscPos.DOUBLE_HEIGHT_ON)
        buffer.write(EscPos.BOLD_ON)
        buffer.line(
            EscPos.formatTwoColumns(strings.payableTotal, EscPos.formatMoney(docket.payableAmount), columns),
        )
        // Double height and bold are both reset, or the terms and signatures would print large and
        // bold.
        buffer.write(EscPos.NORMAL_SIZE)
        buffer.write(EscPos.BOLD_OFF)
        buffer.line(EscPos.dashLine(columns))

        // d. Business terms — how the vendor gets paid.
        EscPos.wrap(collectionTerms(docket, strings), columns).forEach { buffer.line(it) }

        // e. Two signature pads.
        writeVendorSignatures(
            buffer,
            columns,
            strings.vendorSignature,
            strings.countedBySignature,
        )

        // The cut is the last command, after the feeds written by writeVendorSignatures.
        buffer.write(EscPos.PAPER_CUT)
        return buffer.toByteArray()
    }

    /**
     * The business-terms line of the collection docket: how the vendor gets paid, any
     * unaccounted units that are not payable, and that the supervisor approves.
     */
    private fun collectionTerms(docket: ConsignmentDocket, strings: PrintStrings): String {
        // Only a positive variance counts as unaccounted units, so zero or a negative variance
        // adds no clause. compareTo is used instead of equals so that 1, 1.0 and 1.00 all take the
        // singular wording; BigDecimal.equals would also compare scale.
        val unaccountedUnits = docket.varianceUnits
        val unaccountedClause = if (unaccountedUnits.signum() > 0) {
            val core = if (unaccountedUnits.compareTo(BigDecimal.ONE) == 0) {
                strings.unaccountedUnitNotPayable
            } else {
                strings.unaccountedUnitsNotPayable
            }.replace("{0}", plainQuantity(unaccountedUnits))
            " $core"
        } else {
            ""
        }
        // The clause carries its own leading space, so with no clause the two fixed parts are
        // joined by one space. With three unaccounted units the middle reads " " plus the plural
        // text with "{0}" replaced by "3".
        return "${strings.paidOnPosSales}$unaccountedClause ${strings.supervisorApproves}"
    }

    /**
     * The slip for handing a vendor their consignment payout.
     *
     * Sections: header → slip details → amount → settled lines → any denomination
     * breakdown → two blank signature pads, one for the vendor receiving the payout and
     * one for the cashier paying it out.
     */
    fun renderConsignmentPayoutSlip(
        payout: ConsignmentPayout,
        till: SalesTill,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign,
    ): ByteArray {
        val columns = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val strings = strings(design)
        val buffer = EscPos.Buffer()
        buffer.beginDocument()

        writeStoreHeader(buffer, design, store)
        buffer.line(EscPos.dashLine(columns))
        writeDocumentTitle(buffer, strings.vendorPayoutTitle, columns)
        buffer.line(EscPos.dashLine(columns))
        // Terminal prefers the friendly name; falls back to the device number.
        val terminal = device.name.ifBlank { device.no }
        // Who paid out — the recorded payer, else the till's cashier.
        val payer = payout.paidByName?.takeIf { it.isNotBlank() } ?: till.cashier.orEmpty()
        // The slip id is printed only when the payout is linked to a cash movement.
        if (payout.cashMovementId != EMPTY_UUID) {
            buffer.labelled(strings.slipId, shortId(payout.cashMovementId), columns)
        }
        buffer.labelled(strings.date, formatDateTime(payout.timestamp), columns)
        buffer.labelled(strings.settlement, payout.settlementNo, columns)
        buffer.labelled(strings.till, till.no, columns)
        buffer.labelled(strings.cashier, payer, columns)
        if (terminal.isNotBlank()) {
            buffer.labelled(strings.terminal, terminal, columns)
        }
        buffer.line(EscPos.equalLine(columns))

        // The amount is the headline.
        buffer.write(EscPos.DOUBLE_HEIGHT_ON)
        buffer.write(EscPos.BOLD_ON)
        buffer.line(
            EscPos.formatTwoColumns(strings.payoutAmount, EscPos.formatMoney(payout.amount), columns),
        )
        buffer.write(EscPos.NORMAL_SIZE)
        buffer.write(EscPos.BOLD_OFF)
        buffer.labelled(strings.category, payout.category, columns)
        buffer.labelled(strings.vendor, payout.supplierName, columns)
        buffer.labelled(strings.method, payout.method, columns)
        payout.approvedBy?.takeIf { it.isNotBlank() }?.let {
            buffer.labelled(strings.approvedBy, it, columns)
        }

        // What the payout settles — products with POS net units and payable amounts.
        if (payout.lines.isNotEmpty()) {
            buffer.line(EscPos.equalLine(columns))
            buffer.write(EscPos.BOLD_ON)
            buffer.line(
                EscPos.formatTwoColumns(strings.item, strings.soldAmountHeader, columns),
            )
            buffer.write(EscPos.BOLD_OFF)
            payout.lines.forEach { line ->
                val saleColumn = "${plainQuantity(line.posNetSoldQuantity)} " +
                    EscPos.formatMoney(line.payableAmount)
                buffer.line(EscPos.formatTwoColumns(line.productName, saleColumn, columns))
            }
        }

        // Denomination breakdown — printed only when present, largest first.
        if (payout.denominations.isNotEmpty()) {
            buffer.line(EscPos.equalLine(columns))
            buffer.write(EscPos.BOLD_ON)
            EscPos.wrap(strings.denominations, columns).forEach { buffer.line(it) }
            buffer.write(EscPos.BOLD_OFF)
            // The sorted copy only affects print order, highest value first. Each row reads as the
            // denomination, "x" and the count, with the total in the right column.
            payout.denominations.sortedWith(ConsignmentPayoutSlipComparator<CashDenomination>()).forEach { denom ->
                val countAndAmount = "${formatDenomination(denom)} x ${denom.count}"
                buffer.line(
                    EscPos.formatTwoColumns(countAndAmount, EscPos.formatMoney(denom.total), columns),
                )
            }
        }

        writeVendorSignatures(
            buffer,
            columns,
            strings.receivedByVendorSignature,
            strings.cashierSignature,
        )

        buffer.write(EscPos.PAPER_CUT)
        return buffer.toByteArray()
    }

    /**
     * The document name, centred and bold: at double size when no word is longer than half
     * the columns, otherwise wrapped to the full width at normal size.
     */
    private fun writeDocumentTitle(buffer: EscPos.Buffer, title: String, columns: Int) {
        // Integer division rounds down, so 33 columns give a double-size width of 16.
        val halfColumns = columns / 2
        val words = title.split('\n', ' ')
        // Titles split on both spaces and newlines. At double size each character is wrapped
        // against half the columns, so a single word longer than that would not fit. For example,
        // with 32 columns, a 17-character word forces normal size.
        val fitsDouble = words.none { it.length > halfColumns }
        buffer.write(EscPos.ALIGN_CENTER)
        if (fitsDouble) buffer.write(EscPos.DOUBLE_ON)
        buffer.write(EscPos.BOLD_ON)
        EscPos.wrap(title, if (fitsDouble) halfColumns else columns).forEach { buffer.line(it) }
        // Size, bold and alignment are reset here so the lines after the title print normal,
        // unbolded and left-aligned.
        buffer.write(EscPos.NORMAL_SIZE)
        buffer.write(EscPos.BOLD_OFF)
        buffer.write(EscPos.ALIGN_LEFT)
    }

    private fun writeVendorSignatures(
        buffer: EscPos.Buffer,
        columns: Int,
        vararg captions: String,
    ) {
        buffer.line(EscPos.dashLine(columns))
        // Each caption, in the order passed, gets a blank line and a full-width underscore rule
        // for the signature.
        captions.forEach { caption ->
            EscPos.wrap(caption, columns).forEach { buffer.line(it) }
            buffer.line("")
            buffer.line("_".repeat(columns))
        }
        // Trailing feed before the cut.
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.LINE_FEED)
    }

    // Quantity with a leading "+" when positive.
    private fun signedQty(value: BigDecimal): String {
        val sign = value.signum()
        val text = plainQuantity(value)
        return if (sign > 0) "+$text" else text
    }

    // Renders receipts into ESC/POS bytes.
    fun renderReceiptReceipt(
        receipt: Receipt,
        till: SalesTill?,
        @Suppress("UNUSED_PARAMETER") device: PosDevice,
        store: Store,
        design: ReceiptDesign,
        tableNo: String? = null,
        callNo: String? = null,
        online: OnlineReceiptBlock? = null,
    ): ByteArray {
        val c = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val b = EscPos.Buffer()
        val s = strings(design)
        b.beginDocument()

        // Table header.
        writeTableBlock(b, design, tableNo, c, s)

        // Store header; the address wraps on online receipts.
        writeStoreHeader(b, design, store, wrapAddress = online != null)

        // Separator before the document meta block.
        b.line(EscPos.dashLine(c))
        // Alignment and size are set explicitly so the meta block does not inherit whatever the
        // store header left active.
        b.write(EscPos.ALIGN_LEFT)
        b.write(EscPos.NORMAL_SIZE)

        // No. block: bold receipt number for online receipts, bold queue number plus
        // receipt number when a call-no is given, otherwise the plain number.
        if (online != null) {
            b.write(EscPos.BOLD_ON)
            b.labelled(s.receiptNo, receipt.no, c)
            b.write(EscPos.BOLD_OFF)
        } else if (!callNo.isNullOrBlank()) {
            b.write(EscPos.BOLD_ON)
            b.labelled(s.queueNo, callNo, c)
            b.write(EscPos.BOLD_OFF)
            b.labelled(s.receiptNo, receipt.no, c)
        } else {
            b.labelled(s.no, receipt.no, c)
        }

        // When / Cashier / Till.
        val stamp = formatDateAndTime(receipt.date, receipt.timestamp, design)
        // With showCashierName off the cashier is passed as null.
        writeWhenAndCashier(b, s, stamp, receipt.cashier.takeIf { design.showCashierName }, c)
        if (!till?.no.isNullOrEmpty()) {
            // The check above proves till and its no are both non-null and non-empty here, so the
            // two !! cannot throw.
            b.labelled(s.till, till!!.no!!, c)
        }

        // Online source rows; rows with a blank value are skipped.
        if (online != null) {
            val rows = online.rows
            if (rows != null) {
                for ((label, value) in rows) {
                    if (value.isNotBlank()) {
                        b.labelled(label, value, c)
                    }
                }
            }
        }

        // Buyer name and buyer tax id, both behind the buyer tax id toggle.
        if (design.showBuyerTaxId && receipt.customerName.isNotEmpty()) {
            b.labelled(s.buyer, receipt.customerName, c)
        }
        val customerTaxId = receipt.customerTaxId
        if (design.showBuyerTaxId && !customerTaxId.isNullOrEmpty()) {
            b.labelled(s.taxId, customerTaxId, c)
        }

        // Item block with per-category subtotals.
        b.line(EscPos.dashLine(c))
        // Row numbers run on across category groups and are not reset per group, so the last
        // item's number equals the total item count.
        var rowNum = 0
        for ((groupHdr, groupItems) in getLineItemGroups(receipt.items, s)) {
            if (!groupHdr.isNullOrEmpty()) {
                b.write(EscPos.BOLD_ON)
                b.line(groupHdr)
                b.write(EscPos.BOLD_OFF)
            }
            for (item in groupItems) {
                rowNum++
                // Add-on prices are printed only on non-online receipts.
                writeLineItem(b, item, rowNum, c, design, priceAddOns = online == null)
            }
            // A subtotal follows every group, including one whose header is null or empty.
            writeGroupSubtotal(b, groupHdr, groupItems, c, s)
        }
        b.line(EscPos.dashLine(c))

        // Subtotal
        b.line(EscPos.formatTwoColumns(s.subtotal, EscPos.formatMoney(receipt.totalBeforeDiscount), c))
        val discount = receipt.discount
        // A null, zero or negative discount prints no Discount row, and then no manual reason
        // either.
        if (discount != null && discount > BigDecimal.ZERO) {
            writeBillDiscount(b, discount, receipt.promotionDiscounts, c, s)
            // A manual bill-discount reason sits beneath the Discount row.
            val reason = receipt.manualDiscountReason
            // The reason is wrapped at c columns, so long text continues on further lines rather
            // than being cut off.
            if (!reason.isNullOrBlank()) EscPos.wrap(reason, c).forEach { b.line(it) }
        }

        // Tax
        if (receipt.totalTax > BigDecimal.ZERO) {
            b.line(EscPos.formatTwoColumns(s.tax, EscPos.formatMoney(receipt.totalTax), c))
        }

        // Bill-level additional charges: one "  <item>:" row per charge with amount+tax,
        // under the Tax row.
        if (design.showAdditionalCharges) {
            for (charge in receipt.additionalCharges) {
                b.line(
                    EscPos.formatTwoColumns(
                        "  ${charge.itemDescription}:",
                        EscPos.formatMoney(charge.amount + charge.tax),
                        c,
                    ),
                )
            }
        }

        // Rounding
        if (receipt.roundingAdjustment.signum() != 0) {
            b.line(EscPos.formatTwoColumns(s.rounding, EscPos.formatMoney(receipt.roundingAdjustment), c))
        }
        b.line(EscPos.equalLine(c))

        // Grand total in bold double size; the row is laid out over half the columns
        // because each character is printed wider.
        b.write(EscPos.BOLD_ON)
        b.write(EscPos.DOUBLE_ON)
        b.write(EscPos.ALIGN_LEFT)
        // Integer division, so a 48-column layout gives the total row 24 cells and a 42-column one
        // gives 21; passing c here would overrun the line once DOUBLE_ON widens each glyph.
        b.line(EscPos.formatTwoColumns(s.total, EscPos.formatMoney(receipt.totalAfterTax), c / 2))
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)
        b.line(EscPos.equalLine(c))
        b.write(EscPos.ALIGN_LEFT) // back to receipt body alignment
        // Deposit + tip
        if (receipt.serviceDepositApplied > BigDecimal.ZERO) {
            // The minus sign is prefixed by hand, so a deposit of 5.00 prints as "-5.00" under the
            // total it reduces.
            b.line(EscPos.formatTwoColumns(s.depositPaid, "-" + EscPos.formatMoney(receipt.serviceDepositApplied), c))
        }
        if (receipt.tipAmount > BigDecimal.ZERO) {
            b.line(EscPos.formatTwoColumns(s.tip, EscPos.formatMoney(receipt.tipAmount), c))
        }

        // Payments. Revoked tenders are skipped; trade-in tenders are printed by
        // writeTradeInTender, the rest as a tendered row with voucher and change rows.
        for (payment in receipt.payments) {
            // Revoked tenders are dropped before the trade-in check, so writeTradeInTender never
            // prints a revoked tender.
            if (payment.isRevoked) continue
            // A true result means writeTradeInTender already printed this tender, so the generic
            // tendered, voucher and change rows are skipped.
            if (writeTradeInTender(b, payment, c, s)) continue
            b.line(EscPos.formatTwoColumns("${payment.name}:", EscPos.formatMoney(payment.tendered), c))
            writeShoppingVoucher(b, payment, c, s)
            if (payment.changes > BigDecimal.ZERO) {
                b.line(EscPos.formatTwoColumns("  ${s.change}", EscPos.formatMoney(payment.changes), c))
            }
        }

        // Bill savings recap, directly under the tender rows.
        writeBillSavings(b, receipt.items, receipt.discount, s)

        // Tax breakdown between the tender block and the QR codes / footer.
        writeTaxBreakdown(b, receipt.items, c, design)

        // Pharmacist attribution, printed only when a licence number is present.
        val pharmacistLicense = receipt.authorizingPharmacistLicenseNo
        if (!pharmacistLicense.isNullOrEmpty()) {
            b.line(EscPos.dashLine(c))
            val name = receipt.authorizingPharmacistName
            val value =
                if (!name.isNullOrEmpty()) {
                    "$name (${pharmacistLicense})"
                } else {
                    pharmacistLicense
                }
            b.labelled(s.pharmacist, value, c)
        }

        // Optional member trailer.
        writeMemberSection(
            b = b,
            design = design,
            cols = c,
            s = s,
            customerName = receipt.customerName,
            membershipTier = receipt.membershipTierAtSale,
            pointsEarned = receipt.loyaltyPointsEarned,
            pointsRedeemed = receipt.loyaltyPointsRedeemed,
            pointsBalance = receipt.loyaltyPointsBalanceAtSale,
            hasCustomer = receipt.customerId != EMPTY_UUID,
        )

        // myInvois QR.
        writeMyInvoisQr(b, design, c, receipt, till, store)

        // Feedback QR.
        writeFeedbackQr(b, design, c, receipt.receiptId)

        // Footer separator + the thank-you block, centred and bold.
        b.line(EscPos.dashLine(c))
        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_ON)
        for (line in footerLines(design, s, c)) b.line(line)
        // ALIGN_CENTER stays active past this point, so the online support reference below also
        // prints centred.
        b.write(EscPos.BOLD_OFF)

        // Online source reference under the footer, with its optional label, wrapped
        // at the current column width and rendered as grouped characters.
        if (online != null) {
            val ref = online.supportRef
            if (!ref.isNullOrBlank()) {
                // Feeds a blank line between the footer and the reference.
                b.write(EscPos.LINE_FEED)
                if (online.supportLabel.isNotBlank()) b.line(online.supportLabel)
                for (chunk in EscPos.wrap(OnlineReceiptBlock.grouped(ref), c)) b.line(chunk)
            }
        }

        // Feed the slip past the blade, then cut.
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    /**
     * Pickup number header: the label, then the call-no centred in double size.
     */
    private fun writePickupNo(b: EscPos.Buffer, callNo: String, s: PrintStrings) {
        b.write(EscPos.ALIGN_CENTER)
        b.line(s.pickupNo)
        b.write(EscPos.DOUBLE_ON)
        b.line(callNo)
        b.write(EscPos.NORMAL_SIZE)
    }


    fun renderTicketReceipt(
        ticket: Ticket,
        till: SalesTill?,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign,
        tableNo: String? = null
    ): ByteArray {
        val cols = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val buffer = EscPos.Buffer()
        val s = strings(design)

        buffer.beginDocument()

        // 1. Table No./Name block
        writeTableBlock(buffer, design, tableNo, cols, s)

        // 2. Store header
        writeStoreHeader(buffer, design, store)

        // 3. Divider
        buffer.line(EscPos.dashLine(cols))

        // 4. Pickup number and delivery marker (call-number sales not linked to a table)
        val callNo = ticket.callNo
        // A dine-in sale with a table session prints its call number as the order no. under the
        // ticket number, so the pickup block is skipped for it.
        val callNoLinked = ticket.delivery == DeliveryOptions.DineIn &&
            ticket.tableSessionId != null
        if (!callNo.isNullOrBlank() && !callNoLinked) {
            writePickupNo(buffer, callNo, s)
            when (ticket.delivery) {
                DeliveryOptions.PickUp -> buffer.line(s.takeAway)
                DeliveryOptions.DineIn -> buffer.line(s.forHere)
                else -> {}
            }
            // A table-linked pickup also prints the customer's name.
            if (ticket.tableSessionId != null &&
                ticket.delivery == DeliveryOptions.PickUp &&
                ticket.customerName.isNotBlank()
            ) {
                buffer.line(ticket.customerName)
            }
            buffer.line(EscPos.dashLine(cols))
        }

        // 5. Ticket number, date&time, cashier, till
        buffer.write(EscPos.ALIGN_LEFT)
        // Left alignment and normal size are set here so settings from the blocks above don't
        // carry into the ticket rows.
        buffer.write(EscPos.NORMAL_SIZE)
        // With a call number the ticket no. prints as "Receipt No." and only when present.
        if (!callNo.isNullOrBlank()) {
            if (!ticket.no.isNullOrBlank()) buffer.labelled(s.receiptNo, ticket.no, cols)
        } else {
            buffer.labelled(s.no, ticket.no, cols)
        }
        // A table-linked sale also prints its call number as the order no.
        if (!callNo.isNullOrBlank() && callNoLinked) buffer.labelled(s.orderNo, callNo, cols)
        val stamp = formatDateAndTime(ticket.date, ticket.timestamp, design)
        writeWhenAndCashier(
            buffer, s, stamp,
            if (design.showCashierName) ticket.cashier else null, cols
        )
        // The till row is omitted when there is no till or it has no number.
        val tillNo = till?.no
        if (!tillNo.isNullOrEmpty()) {
            buffer.labelled(s.till, tillNo, cols)
        }

        // 6. Buyer / Tax ID (when the design shows the buyer's tax ID)
        if (design.showBuyerTaxId && ticket.customerName.isNotEmpty())
            buffer.labelled(s.buyer, ticket.customerName, cols)
        val customerTaxId = ticket.customerTaxId
        if (design.showBuyerTaxId && !customerTaxId.isNullOrEmpty())
            buffer.labelled(s.taxId, customerTaxId, cols)

        // 7. Divider
        buffer.line(EscPos.dashLine(cols))

        // 8. Line items, in groups
        var itemIndex = 0
        // itemIndex is not reset per group, so item numbers run on across group headers.
        getLineItemGroups(ticket.items, s).forEach { (groupHeader, groupItems) ->
            // Group header, when present
            if (!groupHeader.isNullOrEmpty()) {
                buffer.write(EscPos.BOLD_ON)
                buffer.line(groupHeader)
                buffer.write(EscPos.BOLD_OFF)
            }

            // Items in this group
            groupItems.forEach { item ->
                itemIndex++
                writeLineItem(buffer, item, itemIndex, cols, design)
            }

            // Group subtotal
            writeGroupSubtotal(buffer, groupHeader, groupItems, cols, s)
        }

        // 9. Totals block
        buffer.line(EscPos.dashLine(cols))

        buffer.line(EscPos.formatTwoColumns(s.subtotal, EscPos.formatMoney(ticket.itemsSubtotal), cols))

        val billDiscount = ticket.discount
        // A null or zero bill discount prints neither the discount rows nor the manual reason.
        if (billDiscount != null && billDiscount > BigDecimal.ZERO) {
            // A single promotion covering the whole discount is named on the discount
            // line; otherwise each promotion gets its own indented line.
            writeBillDiscount(buffer, billDiscount, ticket.promotionDiscounts, cols, s)
            // The manual discount reason, wrapped to the line width.
            val manualLabel = ticket.manualDiscountReason?.takeIf { it.isNotBlank() }
            if (manualLabel != null) {
                for (piece in EscPos.wrap(manualLabel, cols)) buffer.line(piece)
            }
        }
        // Each charge prints tax-inclusive (amount + tax), and only when the design allows it and
        // the charges total more than zero.
        if (design.showAdditionalCharges && ticket.totalAdditionalCharges > BigDecimal.ZERO) {
            ticket.additionalCharges.forEach { charge ->
                buffer.line(
                    EscPos.formatTwoColumns(
                        "  ${charge.itemDescription}:",
                        EscPos.formatMoney(charge.amount + charge.tax),
                        cols
                    )
                )
            }
        }
        // The tax row is omitted when items tax is zero or negative.
        if (ticket.itemsTax > BigDecimal.ZERO) {
            buffer.line(
                EscPos.formatTwoColumns(
                    s.tax,
                    EscPos.formatMoney(ticket.itemsTax), cols
                )
            )
        }
        // Rounding adjustment, when non-zero.
        if (ticket.roundingAdjustment.signum() != 0) {
            buffer.line(
                EscPos.formatTwoColumns(
                    s.rounding,
                    EscPos.formatMoney(ticket.roundingAdjustment), cols
                )
            )
        }

        // 10. Total (bold + double height)
        buffer.line(EscPos.equalLine(cols))
        buffer.write(EscPos.BOLD_ON)
        buffer.write(EscPos.DOUBLE_ON)
        buffer.write(EscPos.ALIGN_LEFT)
        // The total row is laid out in cols / 2 because it prints under DOUBLE_ON, where each
        // character is counted as two cells; on a 48-column layout the label and amount share 24.
        buffer.line(
            EscPos.formatTwoColumns(
                s.total,
                EscPos.formatMoney(ticket.totalAfterTax), cols / 2
            )
        )
        // Size and bold are reset before the payment rows, or they would print large and bold too.
        buffer.write(EscPos.NORMAL_SIZE)
        buffer.write(EscPos.BOLD_OFF)

        // 11. Payment summary (revoked payments skipped). A shopping-voucher
        //     payment also prints its voucher block beneath the amount row.
        buffer.line(EscPos.equalLine(cols))
        buffer.write(EscPos.ALIGN_LEFT)
        // Revoked payments are filtered out before printing.
        ticket.payments.filter { !it.isRevoked }.forEach { payment ->
            buffer.line(
                EscPos.formatTwoColumns(
                    "${payment.name}:",
                    EscPos.formatMoney(payment.tendered), cols
                )
            )
            writeShoppingVoucher(buffer, payment, cols, s)
            // A change row prints only for a positive change amount.
            if (payment.changes > BigDecimal.ZERO) {
                buffer.line(
                    EscPos.formatTwoColumns(
                        "  ${s.change}", EscPos.formatMoney(payment.changes), cols
                    )
                )
            }
        }

        // Total savings: line discounts plus the bill discount; omitted when nothing
        // was saved.
        writeBillSavings(buffer, ticket.items, ticket.discount, s)

        // The Thai VAT summary prints only when the design enables it.
        if (design.showThaiVatSummary) {
            writeThaiVatSummary(buffer, ticket, store, cols, s)
        }

        // Tax breakdown
        writeTaxBreakdown(buffer, ticket.items, cols, design)

        // Authorizing pharmacist: name and licence no., or the licence no. alone
        // when no name was captured.
        val pharmacistNo = ticket.authorizingPharmacistLicenseNo
        // The block prints only when a licence no. exists; a name without one never prints.
        if (!pharmacistNo.isNullOrEmpty()) {
            buffer.line(EscPos.dashLine(cols))
            val pharmacist = ticket.authorizingPharmacistName
                ?.takeIf { it.isNotEmpty() }?.let { "$it ($pharmacistNo)" }
                ?: pharmacistNo
            buffer.labelled(s.pharmacist, pharmacist, cols)
        }

        // Member section; the last argument flags a sale with a customer record.
        writeMemberSection(
            buffer, design, cols, s,
            ticket.customerName,
            ticket.membershipTierAtSale,
            ticket.loyaltyPointsEarned,
            ticket.loyaltyPointsRedeemed,
            null,
            ticket.customerId != EMPTY_UUID,
        )

        // 12. Footer block
        buffer.line(EscPos.dashLine(cols))
        buffer.write(EscPos.ALIGN_CENTER)
        buffer.write(EscPos.NORMAL_SIZE)
        buffer.write(EscPos.BOLD_ON)
        footerLines(design, s, cols).forEach { buffer.line(it) }
        buffer.write(EscPos.BOLD_OFF)
        // Three line feeds before the cut move the footer clear of the cutter.
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.PAPER_CUT)

        return buffer.toByteArray()
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    /**
     * The date&time and cashier rows. When both fit on one line, the stamp and
     * "cashier <name>" share a row; otherwise they print as separate labelled rows.
     * With no cashier, only the labelled date row prints.
     */
    private fun writeWhenAndCashier(
        b: EscPos.Buffer, s: PrintStrings, stamp: String, cashier: String?, cols: Int
    ) {
        if (cashier.isNullOrEmpty()) {
            b.labelled(s.date, stamp, cols)
            return
        }
        // The label's trailing colon is dropped so the shared row reads "label name" rather than
        // "label: name".
        val combined = "${s.cashier.trimEnd(':')} $cashier"
        // The 1 is the space between stamp and cashier text, measured in printed cells rather than
        // chars; a 16-cell stamp and a 20-cell cashier text need 37 of 48.
        if (EscPos.cells(stamp) + 1 + EscPos.cells(combined) <= cols) {
            b.line(EscPos.formatTwoColumns(stamp, combined, cols))
        } else {
            b.labelled(s.date, stamp, cols)
            b.labelled(s.cashier, cashier, cols)
        }
    }

    /**
     * The bill-discount rows: when the bill discount came from exactly one
     * promotion, its name is appended to the "Discount" label; otherwise each
     * promotion's own amount prints as an indented line beneath the total row
     * (bills without named promotions show only the total row).
     */
    private fun writeBillDiscount(
        b: EscPos.Buffer, discount: BigDecimal,
        promotions: List<PromotionDiscountLine>, cols: Int, s: PrintStrings
    ) {
        // Only promotions with a positive amount and a non-blank name are listed or can name the
        // discount line.
        val levels = promotions.filter { it.amount.signum() > 0 && !it.name.isNullOrBlank() }
        // The discount amount prints with a leading minus.
        val total = "-" + EscPos.formatMoney(discount)
        // compareTo, not equals, because BigDecimal.equals also compares scale, so 10.0 and 10.00
        // would not match and the promotion name would be dropped.
        if (levels.size == 1 && levels[0].amount.compareTo(discount) == 0) {
            b.line(EscPos.formatTwoColumns("${s.discount} ${levels[0].name}", total, cols))
        } else {
            b.line(EscPos.formatTwoColumns(s.discount, total, cols))
            levels.forEach { level ->
                b.line(
                    EscPos.formatTwoColumns(
                        "  ${level.name}", "-" + EscPos.formatMoney(level.amount), cols
                    )
                )
            }
        }
    }

    /**
     * The savings line: the sum of every non-revoked line's discount plus the
     * bill discount, printed centered and bold. Omitted entirely when nothing
     * was saved.
     */
    private fun writeBillSavings(
        b: EscPos.Buffer, items: List<LineItem>, billDiscount: BigDecimal?,
        s: PrintStrings
    ) {
        // Revoked lines are left out; line discounts of 5.00 and 3.00 with a bill discount of 2.00
        // give 10.00 saved.
        val lineSavings = items.filter { !it.isRevoked }.fold(BigDecimal.ZERO) { sum, it ->
            sum + it.discount
        }
        val saved = lineSavings + (billDiscount ?: BigDecimal.ZERO)
        // Zero or negative savings print nothing, and alignment is left untouched.
        if (saved <= BigDecimal.ZERO) return
        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.BOLD_ON)
        b.line("${s.billSavings} ${EscPos.formatMoney(saved)}")
        b.write(EscPos.BOLD_OFF)
        // Alignment goes back to left because the tax breakdown and later rows follow.
        b.write(EscPos.ALIGN_LEFT)
    }

    /**
     * The shopping-voucher block printed beneath the amount row of a voucher
     * payment: the voucher code, then its face value, the amount applied to
     * this sale, the unused amount and the cash change.
     */
    private fun writeShoppingVoucher(
        b: EscPos.Buffer, payment: Payment, cols: Int, s: PrintStrings
    ) {
        // Only payments carrying a shopping-voucher id get this block.
        if (payment.shoppingVoucherId == null) return
        // A voucher with no code still prints an empty line, so the block keeps its row count.
        b.line(payment.shoppingVoucherCode ?: "")
        b.line(
            EscPos.formatTwoColumns(
                s.voucherFace, EscPos.formatMoney(payment.shoppingVoucherFaceValue), cols
            )
        )
        // The applied amount is payment.amount, while the row above this block shows
        // payment.tendered.
        b.line(EscPos.formatTwoColumns(s.voucherApplied, EscPos.formatMoney(payment.amount), cols))
        b.line(
            EscPos.formatTwoColumns(
                s.voucherUnused, EscPos.formatMoney(payment.shoppingVoucherUnusedValue), cols
            )
        )
        b.line(
            EscPos.formatTwoColumns(
                s.voucherCashChange, EscPos.formatMoney(payment.shoppingVoucherCashChange), cols
            )
        )
    }

    fun renderReturnedReceipt(
        returned: ReturnedReceipt,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign
    ): ByteArray {
        val cols = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val buffer = EscPos.Buffer()
        buffer.beginDocument()

        // Store header
        writeStoreHeader(buffer, design, store)
        buffer.line(EscPos.dashLine(cols))

        val s = strings(design)

        // Refund / return banner
        buffer.write(EscPos.ALIGN_CENTER)
        // The banner prints double size; NORMAL_SIZE after it restores the detail rows.
        buffer.write(EscPos.DOUBLE_ON)
        buffer.line(s.returnRefundBanner)
        buffer.write(EscPos.NORMAL_SIZE)
        buffer.write(EscPos.ALIGN_LEFT)

        // Return details
        val returnNo = returned.no
        // Return and original ticket numbers are omitted when missing or empty.
        if (!returnNo.isNullOrEmpty()) buffer.labelled(s.returnNo, returnNo, cols)
        val originalNo = returned.ticketNo
        if (!originalNo.isNullOrEmpty()) buffer.labelled(s.originalNo, originalNo, cols)
        // The return date always prints, as yyyy-MM-dd.
        buffer.labelled(s.date, returned.date.format(DATE), cols)
        val returnedCashier = returned.returnedCashier
        if (!returnedCashier.isNullOrEmpty())
            buffer.labelled(s.cashier, returnedCashier, cols)
        val reason = returned.reason
        if (!reason.isNullOrEmpty())
            buffer.labelled(s.reason, reason, cols)

        buffer.line(EscPos.equalLine(cols))

        // Returned items: the description, then the signed quantity × unit price
        // beside the line amount
        buffer.write(EscPos.BOLD_ON)
        buffer.line(formatItemHeaderNoRow(cols, s))
        buffer.write(EscPos.BOLD_OFF)
        buffer.line(EscPos.dashLine(cols))

        returned.returnedItems.forEach { item ->
            val name = item.description ?: ""
            // Returned quantity prints negative
            val qty = "-${plainQuantity(item.returnedQuantity)}"
            val amount = EscPos.formatMoney(item.returnedSubTotalAfterTax)
            buffer.line(name)
            buffer.line(
                EscPos.formatTwoColumns(
                    "  $qty x ${EscPos.formatMoney(item.unitPrice)}", amount, cols
                )
            )
        }

        buffer.line(EscPos.dashLine(cols))

        // Rounding adjustment (when non-zero), then the refund total.
        if (returned.roundingAdjustment.signum() != 0) {
            buffer.line(
                EscPos.formatTwoColumns(
                    s.rounding,
                    EscPos.formatMoney(returned.roundingAdjustment), cols
                )
            )
        }
        // Bold wraps only the refund total row.
        buffer.write(EscPos.BOLD_ON)
        buffer.line(
            EscPos.formatTwoColumns(
                s.refundTotal, EscPos.formatMoney(returned.returnedItemsAmount), cols
            )
        )
        buffer.write(EscPos.BOLD_OFF)

        // Refund payments, one line each (name, amount); omitted when there are none.
        if (returned.refundPayments.isNotEmpty()) {
            buffer.line(EscPos.dashLine(cols))
            returned.refundPayments.forEach { payment ->
                buffer.line(
                    EscPos.formatTwoColumns(
                        "${payment.name}:", EscPos.formatMoney(payment.amount), cols
                    )
                )
            }
        }

        buffer.line(EscPos.dashLine(cols))

        // Footer blank lines and paper cut
        buffer.write(EscPos.ALIGN_CENTER)
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.LINE_FEED)
        buffer.write(EscPos.PAPER_CUT)

        return buffer.toByteArray()
    }


    /**
     * Each level value is the byte sent as the parameter of function 169.
     */
    private enum class QrErrorCorrection(val level: Int) {
        L(48),
        M(49),
    }

    fun renderTillClosureSummary(
        summary: TillClosureSummary,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign,
    ): ByteArray {
        val till = summary.till
        val cols = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
        val b = EscPos.Buffer()
        val s = strings(design).tillClosure
        b.beginDocument()

        writeStoreHeader(b, design, store)
        b.line(EscPos.dashLine(cols))

        // Title
        b.write(EscPos.ALIGN_CENTER); b.write(EscPos.DOUBLE_ON); b.write(EscPos.BOLD_ON)
        b.line(s.title)
        // Size and bold are reset before the left-aligned header rows, so they print at normal
        // weight.
        b.write(EscPos.NORMAL_SIZE); b.write(EscPos.BOLD_OFF)
        b.write(EscPos.ALIGN_LEFT)

        // Header info
        b.labelled(s.till, till.no, cols)
        b.labelled(s.store, summary.store?.name ?: store.name, cols)
        // The summary's device name is used first, then its number, then the passed device's name.
        b.labelled(s.terminal, summary.device?.name ?: (summary.device?.no ?: device.name), cols)
        b.labelled(s.cashier, till.cashier ?: "", cols)
        b.labelled(s.opened, formatDateTime(till.opened), cols)
        b.labelled(s.closed, formatDateTime(till.closed), cols)
        b.labelled(s.printed, formatDateTime(summary.printedAt), cols)

        // Session summary
        b.line(EscPos.equalLine(cols))
        b.write(EscPos.BOLD_ON); b.line(s.sessionSummary); b.write(EscPos.BOLD_OFF)
        b.line(EscPos.formatTwoColumns(s.transactions, summary.totalTransactions.toString(), cols))
        b.line(EscPos.formatTwoColumns(s.grossSales, EscPos.formatMoney(summary.grossSales), cols))
        b.line(EscPos.formatTwoColumns(s.refunds, summary.refundCount.toString(), cols))
        b.line(EscPos.formatTwoColumns(s.refundAmount, EscPos.formatMoney(summary.totalRefundAmount), cols))
        b.line(EscPos.formatTwoColumns(s.netSales, EscPos.formatMoney(summary.netSales), cols))

        // Without a pass-through breakdown, the non-goods breakdown is listed in its place.
        val passThrough = summary.passThroughBreakdown.ifEmpty {
            summary.nonGoodsBreakdown.map {
                TillClosurePassThroughSummary(
                    productId = it.productId, name = it.name,
                    quantity = it.quantity, amount = it.amount,
                )
            }
        }
        if (passThrough.isNotEmpty()) {
            val ps = strings(design)
            b.line(EscPos.equalLine(cols))
            b.write(EscPos.BOLD_ON)
            b.line(ps.passThroughSection)
            b.write(EscPos.BOLD_OFF)
            // With more than 15 items the per-item rows are left out and only the total is
            // printed.
            if (passThrough.size <= MAX_PASS_THROUGH_SPLIT_LINES) {
                passThrough.forEach { item ->
                    b.line(EscPos.formatTwoColumns(formatPassThroughLabel(item), EscPos.formatMoney(item.amount), cols))
                }
            }
            b.write(EscPos.BOLD_ON)
            // The total always covers every item, including those whose rows were left out above.
            val ptTotal = passThrough.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.amount) }
            b.line(EscPos.formatTwoColumns(ps.passThroughTotal, EscPos.formatMoney(ptTotal), cols))
            b.write(EscPos.BOLD_OFF)
        }
        b.line(EscPos.equalLine(cols))
        b.write(EscPos.BOLD_ON); b.line(s.voidsAndExceptions); b.write(EscPos.BOLD_OFF)
        val voidedItemsValue = summary.cancelledItemValue
        val voidedItems = summary.cancelledItemCount
        b.line(EscPos.formatTwoColumns(s.cancelledItems, "$voidedItems / ${EscPos.formatMoney(voidedItemsValue)}", cols))
        b.line(EscPos.formatTwoColumns(s.ticketsVoided, "${summary.voidedTicketCount} / ${EscPos.formatMoney(summary.voidedTicketValue)}", cols))
        b.line(EscPos.formatTwoColumns(s.cancelledCheckouts, "${summary.cancelledCheckoutCount} / ${EscPos.formatMoney(summary.cancelledCheckoutValue)}", cols))
        b.line(EscPos.formatTwoColumns(s.delayedCheckouts, summary.delayedCheckoutCount.toString(), cols))
        b.line(EscPos.equalLine(cols))

        val activity = summary.drawerActivity
        val activityTotal = activity.manualRequests + activity.transactionRequests
        // The section is printed only when manual plus transaction requests is above zero.
        // Observed openings, failures and closures alone never bring it out.
        if (activityTotal > 0) {
            // An empty or missing default language falls back to the culture given at
            // construction.
            val ds = drawerPrintStrings(design.defaultLanguage?.takeIf { it.isNotEmpty() } ?: fallbackCulture)
            b.write(EscPos.BOLD_ON); b.line(ds.activity); b.write(EscPos.BOLD_OFF)
            listOf(
                ds.labels.manualRequests to activity.manualRequests,
                ds.labels.transactionRequests to activity.transactionRequests,
                ds.labels.observedOpenings to activity.observedOpenings,
                ds.labels.unverifiedCommands to activity.unverifiedCommands,
                ds.labels.failedRequests to activity.failedRequests,
                ds.labels.uncertainRequests to activity.uncertainRequests,
                ds.labels.sensorClosures to activity.sensorClosures,
                ds.labels.cashierClosures to activity.cashierClosures,
            ).forEach { (label, count) -> b.line(EscPos.formatTwoColumns(label, count.toString(), cols)) }
            // Reason codes without a translation are shown under "Other". getValue throws if the
            // strings carry no "Other" entry.
            activity.manualReasons.forEach { (code, count) ->
                b.line(EscPos.formatTwoColumns(ds.reasons[code] ?: ds.reasons.getValue("Other"), count.toString(), cols))
            }
            b.line(EscPos.equalLine(cols))
        }
        b.write(EscPos.BOLD_ON); b.line(s.paymentBreakdown); b.write(EscPos.BOLD_OFF)
        b.line(EscPos.formatTwoColumns(s.totalPayments, EscPos.formatMoney(summary.totalPayments), cols))
        summary.paymentBreakdown.forEach { pay ->
            b.line(EscPos.formatTwoColumns("${pay.name}:", EscPos.formatMoney(pay.amount), cols))
        }

        // Cash activity — online-order cash has its own line, so it is taken out of the till's cash-in.
        b.line(EscPos.equalLine(cols))
        b.write(EscPos.BOLD_ON); b.line(s.cashActivity); b.write(EscPos.BOLD_OFF)
        // For example, a till cash-in of 500 with 120 of online-order cash prints a cash-in of
        // 380, with the 120 on its own line.
        val cashIn   = till.totalCashIn - summary.onlineOrderCash
        // Zero amounts are skipped here. Expected cash, counted cash and short/over below are
        // always printed.
        listOf(
            s.startingCash  to till.startingCash,
            s.cashSales     to (till.totalCashSales ?: BigDecimal.ZERO),
            s.topUps        to till.totalTopUps,
            s.onlineOrderCash to summary.onlineOrderCash,
            s.cashIn        to cashIn,
            s.drops         to till.totalDrops,
            s.cashOut       to till.totalCashOut,
        ).forEach { (label, amount) ->
            if (amount.signum() != 0) b.line(EscPos.formatTwoColumns(label, EscPos.formatMoney(amount), cols))
        }
        b.line(EscPos.formatTwoColumns(s.expectedCash, EscPos.formatMoney(summary.expectedCash), cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns(s.countedCash, EscPos.formatMoney(till.endingCash), cols))
        b.line(EscPos.formatTwoColumns(s.shortOver, EscPos.formatMoney(summary.cashShortOver), cols))
        b.write(EscPos.BOLD_OFF)

        // Footer
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.ALIGN_CENTER); b.line(thankYou(design))
        // Three blank lines are fed before the cut.
        b.write(EscPos.LINE_FEED); b.write(EscPos.LINE_FEED); b.write(EscPos.LINE_FEED)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    /**
     * Renders a QR code using the GS ( k native ESC/POS command.
     *
     * Correction level L is used.
     *
     * @param data text to encode; sent as UTF-8 bytes
     */
    fun renderQrCode(data: String): ByteArray = renderQrCode(data, QrErrorCorrection.L)

    private fun renderQrCode(data: String, errorCorrection: QrErrorCorrection): ByteArray {
        val payload = data.toByteArray(Charsets.UTF_8)
        // The store-data length counts the payload plus the three bytes 0x31, 0x50, 0x30 that
        // follow pL/pH. It is a UTF-8 byte count, not a character count. For example, a 300-byte
        // payload gives 303, sent low byte first as 0x2F, 0x01.
        val dataLen = payload.size + 3
        val b = EscPos.Buffer()
        b.write(EscPos.ALIGN_CENTER)
        // Function 165: model 2
        b.write(EscPos.bytes(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
        // Function 167: module size 6
        b.write(EscPos.bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06))
        // Function 169: correction level
        b.write(EscPos.bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, errorCorrection.level))
        // Function 180: store data
        b.write(EscPos.bytes(0x1D, 0x28, 0x6B, dataLen and 0xFF, (dataLen shr 8) and 0xFF, 0x31, 0x50, 0x30))
        b.write(payload)
        // Function 181: print QR
        b.write(EscPos.bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        b.write(EscPos.LINE_FEED)
        // Alignment goes back to left so content written after the QR code is not centred.
        b.write(EscPos.ALIGN_LEFT)
        return b.toByteArray()
    }

    fun renderCashDrawerKick(): ByteArray = EscPos.CASH_DRAWER_KICK
    fun renderPaperCut(): ByteArray = EscPos.PAPER_CUT

    private fun writeTableBlock(b: EscPos.Buffer, design: ReceiptDesign, tableNo: String?, cols: Int, s: PrintStrings) {
        // Nothing is written when table numbers are turned off or the table number is null or
        // blank.
        if (!design.showTableNumber || tableNo.isNullOrBlank()) return
        b.write(EscPos.ALIGN_CENTER)
        b.line(s.tableCaption)
        b.write(EscPos.DOUBLE_ON); b.line(tableNo.trim()); b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.ALIGN_LEFT)
        b.line(EscPos.dashLine(cols))
    }

    /**
     * Address lines are wrapped to the line width only when wrapAddress is set. Otherwise each is
     * sent as one line.
     */
    private fun writeStoreHeader(b: EscPos.Buffer, design: ReceiptDesign, store: Store, wrapAddress: Boolean = false) {
        b.write(EscPos.ALIGN_CENTER)
        if (design.showLogo) {
            EscPos.receiptLogo(design.imageStoreId)?.let { b.write(EscPosRaster.encode(it)) }
        }
        if (design.showCompanyName) {
            val full = EscPos.columnsFor(design.size, design.charactersPerLineOverride)
            // A name no longer than half the line is printed double width and wrapped at half the
            // columns. For example, with 48 columns a 20-character name is doubled, and a
            // 30-character one is wrapped at 48 at normal size.
            val shortEnough = store.name.length <= full / 2
            if (shortEnough) b.write(EscPos.DOUBLE_ON)
            EscPos.wrap(store.name, if (shortEnough) full / 2 else full).forEach(b::line)
            b.write(EscPos.NORMAL_SIZE)
        }
        val regNo = store.companyRegistrationNo()
        if (design.showCompanyRegNo && !regNo.isNullOrEmpty()) b.line(regNo)
        if (design.showStoreAddress) formatAddress(store.address).forEach { address ->
            if (wrapAddress) {
                EscPos.wrap(address, EscPos.columnsFor(design.size, design.charactersPerLineOverride)).forEach(b::line)
            } else {
                b.line(address)
            }
        }
        val phone = store.telephone
        if (design.showStorePhone && !phone.isNullOrEmpty()) b.line("Tel: $phone")
        val email = store.email
        if (design.showStoreEmail && !email.isNullOrEmpty()) b.line(email)
        val companyRegNo = store.taxRegistration.companyRegistrationName
        if (design.showTaxNo && !companyRegNo.isNullOrEmpty()) b.line(companyRegNo)
        val thaiVatNo = store.taxRegistration.thaiVatRegistrationNo
        if (design.showThaiVatNo && !thaiVatNo.isNullOrEmpty()) b.line("TAX ID: $thaiVatNo")
        val thaiVatBranchNo = store.taxRegistration.thaiVatBranchNo
        if (design.showThaiVatBranchNo && !thaiVatBranchNo.isNullOrEmpty()) b.line("Branch: $thaiVatBranchNo")
        val sstNo = store.taxRegistration.sstRegistrationNo
        if (design.showSstRegistrationNo && !sstNo.isNullOrEmpty()) b.line("SST No: $sstNo")
        b.write(EscPos.ALIGN_LEFT)
    }


    // -- Buffer building (shared) -----------------------------------------------

    private fun writeThaiVatSummary(
        b: EscPos.Buffer,
        ticket: Ticket,
        store: Store,
        cols: Int,
        s: PrintStrings,
    ) {
        // Stores not registered for Thai VAT get no VAT summary at all.
        if (!store.taxRegistration.isThaiVatRegistered) return
        // Only lines carrying positive tax feed the VAT base, so an all-exempt ticket gives a base
        // of zero.
        val taxedLines = ticket.items.filter { it.tax > BigDecimal.ZERO }
        val chargedOn = taxedLines.sumOf { it.taxExclusiveBase }
        // Strip trailing zeros and compare plain strings so that rates such as 7.0 and 7.00 count
        // as one rate, since BigDecimal equality is scale-sensitive.
        val rates = taxedLines.map { it.taxRate.stripTrailingZeros() }.distinctBy { it.toPlainString() }
        // With mixed rates or no taxed lines this is null, and the label prints without a
        // percentage.
        val rate = rates.singleOrNull()
        val vatLabel = if (rate != null && rate > BigDecimal.ZERO) {
            "${s.vat} ${rate.stripTrailingZeros().toPlainString()}%:"
        } else {
            "${s.vat}:"
        }
        b.write(EscPos.LINE_FEED)
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns(s.exclVat, EscPos.formatMoney(ticket.totalExcludingTax), cols))
        // compareTo ignores scale, so 100.0 and 100.00 count as equal and print no extra row.
        if (chargedOn.compareTo(ticket.totalExcludingTax) != 0) {
            // Print the VAT base separately when it differs from the net total.
            b.line(EscPos.formatTwoColumns(s.vatChargedOn, EscPos.formatMoney(chargedOn), cols))
        }
        b.line(EscPos.formatTwoColumns(vatLabel, EscPos.formatMoney(ticket.itemsTax), cols))
        b.line(EscPos.formatTwoColumns(s.inclVat, EscPos.formatMoney(ticket.totalAfterTax), cols))
        b.write(EscPos.BOLD_OFF)
    }

    /** Render a structured [Address] as up to three printable lines. */
    private fun formatAddress(addr: Address): List<String> = buildList {
        val street = addr.street
        if (!street.isNullOrBlank()) add(street)
        // City, state and postcode on one comma-separated line. Blank fields
        // drop out so we don't emit ", , Selangor" if the city/postcode are missing.
        val line = listOfNotNull(
            addr.city,
            addr.state,
            addr.postcode,
        )
            .filter { it.isNotBlank() }
            .joinToString(", ")
        // If city, state and postcode are all blank or null, no middle line is added.
        if (line.isNotEmpty()) add(line)
        val country = addr.country
        if (!country.isNullOrBlank()) add(country)
    }

    /** The title line of a cash-drawer slip, one per movement kind. */
    private fun cashMovementSlipTitle(type: CashMovementType): String = when (type) {
        CashMovementType.Drop -> "CASH DROP"
        CashMovementType.TopUp -> "CASH TOP-UP"
        CashMovementType.CashIn -> "CASH IN"
        CashMovementType.CashOut -> "CASH OUT"
    }

    private fun writeJewelleryDetail(
        b: EscPos.Buffer,
        item: LineItem,
        cols: Int,
        s: PrintStrings = PrintStrings.ENGLISH,
    ) {
        val jw = item.jewellery ?: return
        jw.purityCode?.takeIf { it.isNotBlank() }?.let { b.labelled(s.jwPurity, it, cols) }
        // Weight breakdown is only worth a line when there's a real difference
        // — a no-stone piece has gross == metal and would just print noise.
        if (jw.stoneWeightGrams > BigDecimal.ZERO ||
            jw.grossWeightGrams.compareTo(jw.metalWeightGrams) != 0
        ) {
            b.line(EscPos.formatTwoColumns(s.jwGross, "${gramsText(jw.grossWeightGrams)} g", cols))
            b.line(EscPos.formatTwoColumns(s.jwStone, "${gramsText(jw.stoneWeightGrams)} g", cols))
        }
        b.line(EscPos.formatTwoColumns(s.jwNet, "${gramsText(jw.metalWeightGrams)} g", cols))
        // A rate quoted in baht prints per baht; otherwise the per-gram rate prints.
        val perBahtGrams = jw.gramsPerBaht?.takeIf {
            // The per-baht rate is the per-gram rate times grams per baht, rounded half-up to 2
            // places, e.g. 100.50 x 15.2 = 1527.60. A missing or non-positive factor falls back to
            // the per-gram row.
            jw.quotedUnit?.startsWith("Baht") == true && it.signum() > 0
        }
        if (perBahtGrams != null) {
            b.line(
                EscPos.formatTwoColumns(
                    s.jwRatePerBaht,
                    EscPos.formatMoney(
                        jw.metalRatePerGram.multiply(perBahtGrams).setScale(2, RoundingMode.HALF_UP),
                    ),
                    cols,
                ),
            )
        } else {
            b.line(EscPos.formatTwoColumns(s.jwRate, EscPos.formatMoney(jw.metalRatePerGram), cols))
        }
        // Quote provenance: rate version and quote time.
        val quoteLine = listOfNotNull(
            jw.rateVersion?.let { "v$it" },
            jw.rateQuotedAt?.let { formatDateTime(it) },
        ).joinToString(" ")
        if (quoteLine.isNotBlank()) {
            b.labelled(s.jwQuote, quoteLine, cols)
        }
        b.line(EscPos.formatTwoColumns(s.jwMetal, EscPos.formatMoney(jw.metalValue), cols))
        if (jw.makingCharge > BigDecimal.ZERO) {
            // The basis prints only for per-gram mode with a positive rate, e.g. "50.00 x 3.250 =
            // 162.50".
            val basis = if (
                jw.makingChargeMode == MakingChargeMode.PerGram &&
                jw.makingChargeRatePerGram.signum() > 0
            ) {
                "${EscPos.formatMoney(jw.makingChargeRatePerGram)} x ${gramsText(jw.metalWeightGrams)} = "
            } else {
                ""
            }
            b.line(EscPos.formatTwoColumns(s.jwMaking, "$basis${EscPos.formatMoney(jw.makingCharge)}", cols))
        }
        // The taxable amount of the line, when known.
        item.taxableAmount?.let { b.line(EscPos.formatTwoColumns(s.jwTaxBasis, EscPos.formatMoney(it), cols)) }
        jw.certificateNo?.takeIf { it.isNotBlank() }?.let { b.labelled("  Cert No:", it, cols) }
    }

    /**
     * Writes the trade-in tender line for a TRADEIN payment, followed by the
     * payout line when the store paid the customer a balance. Returns false
     * for any other payment.
     */
    private fun writeTradeInTender(b: EscPos.Buffer, payment: Payment, cols: Int, s: PrintStrings): Boolean {
        // The payment code is matched without regard to case. Any other payment is left for the
        // caller to render.
        if (!payment.code.equals("TRADEIN", ignoreCase = true)) return false
        val note =
            payment.gatewayTransactionId?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        // The trade-in amount prints negative because it reduces what the customer owes.
        b.line(EscPos.formatTwoColumns("${s.lessOldGold}$note:", "-" + EscPos.formatMoney(payment.amount), cols))
        val tradeIn = payment.tradeIn
        // The payout row needs trade-in details and a positive payout.
        if (tradeIn != null && tradeIn.payout > BigDecimal.ZERO) {
            b.line(EscPos.formatTwoColumns("  ${s.oldGoldPaidOut}:", EscPos.formatMoney(tradeIn.payout), cols))
        }
        return true
    }

    /** Gram-precision weight for label printing. */
    private fun gramsText(value: BigDecimal): String = EscPos.formatGrouped(value, 3)

    /**
     * Surface the per-rate tax split when [ReceiptDesign.showTaxBreakdown] is on.
     * Lists distinct `taxRate` values across non-revoked taxed lines and sums
     * their tax contribution, sorted by rate.
     */
    private fun writeTaxBreakdown(
        b: EscPos.Buffer,
        items: List<LineItem>,
        cols: Int,
        design: ReceiptDesign,
    ) {
        if (!design.showTaxBreakdown) return
        val breakdown = items.filterNot { it.isRevoked }
            .filter { it.tax > BigDecimal.ZERO && it.taxRate > BigDecimal.ZERO }
            .groupBy { it.taxRate }
            .map { (rate, lines) -> rate to lines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.tax) } }
            .sortedWith(TaxBreakdownComparator<Pair<BigDecimal, BigDecimal>>())
        if (breakdown.isEmpty()) return
        b.write(EscPos.LINE_FEED)
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line("Tax Breakdown:")
        breakdown.forEach { (rate, taxAmount) ->
            val rateText = "  ${plainQuantity(rate)}%:"
            b.line(EscPos.formatTwoColumns(rateText, EscPos.formatMoney(taxAmount), cols))
        }
        b.write(EscPos.BOLD_OFF)
    }

    /**
     * Optional member / loyalty section gated by five [ReceiptDesign] flags
     * (`showMemberName`, `showMembershipTier`, `showLoyaltyPointsEarned`,
     * `showLoyaltyPointsRedeemed`, `showLoyaltyPointsBalance`). The member name
     * and points balance need a customer; earned and redeemed points print for
     * anonymous sales only when non-zero. Points are laid out as columns when
     * they fit the width, otherwise as labelled rows.
     */
    private fun writeMemberSection(
        b: EscPos.Buffer,
        design: ReceiptDesign,
        cols: Int,
        s: PrintStrings,
        customerName: String,
        membershipTier: String,
        pointsEarned: BigDecimal,
        pointsRedeemed: BigDecimal,
        pointsBalance: BigDecimal?,
        hasCustomer: Boolean,
    ) {
        val showName = design.showMemberName && hasCustomer && customerName.isNotEmpty()
        val showTier = design.showMembershipTier && membershipTier.isNotEmpty()
        // A known customer always gets the row, even at zero. Anonymous sales show it only when
        // positive.
        val showEarned = design.showLoyaltyPointsEarned &&
            (hasCustomer || pointsEarned.compareTo(BigDecimal.ZERO) > 0)
        val showRedeemed = design.showLoyaltyPointsRedeemed &&
            (hasCustomer || pointsRedeemed.compareTo(BigDecimal.ZERO) > 0)
        val showBalance = design.showLoyaltyPointsBalance && hasCustomer && pointsBalance != null
        // When nothing is shown, not even the separator line is written.
        if (!showName && !showTier && !showEarned && !showRedeemed && !showBalance) return
        b.line(EscPos.dashLine(cols)); b.write(EscPos.ALIGN_LEFT)
        if (showName) b.labelled(s.member, customerName, cols)
        if (showTier) b.labelled(s.membershipTier, membershipTier, cols)

        val cells = buildList {
            if (showEarned) add(s.pointsEarnedColumn to signedPoints("+", pointsEarned))
            if (showRedeemed) add(s.pointsUsedColumn to signedPoints("-", pointsRedeemed))
            // showBalance is only true when pointsBalance is non-null.
            if (showBalance) add(s.pointsBalanceColumn to formatPoints(pointsBalance!!))
        }
        // This is empty when only the name or tier rows were enabled.
        if (cells.isEmpty()) return

        // Each column is as wide as the wider of its label and value. The total counts one
        // separating space between adjacent columns.
        val widths = cells.map { (label, value) -> maxOf(EscPos.cells(label), EscPos.cells(value)) }.toMutableList()
        val total = widths.sum() + (cells.size - 1)
        if (total <= cols) {
            // Spare width is handed out round-robin from the first column. For example, widths 6,
            // 4 and 7 at 32 columns give 19, leaving 13 spare, so the widths become 11, 8 and 11.
            repeat(cols - total) { i -> widths[i % widths.size]++ }
            b.write(EscPos.BOLD_ON)
            b.line(cells.mapIndexed { i, (label, _) -> padCells(label, widths[i]) }.joinToString(" "))
            b.write(EscPos.BOLD_OFF)
            b.line(cells.mapIndexed { i, (_, value) -> padCells(value, widths[i]) }.joinToString(" "))
        } else {
            for ((label, value) in cells) {
                b.labelled(label, value, cols)
            }
        }
    }

    /**
     * Whole values print with no decimals and fractional ones with two, so 150.00 prints "150" and
     * 12.5 prints "12.50".
     */
    private fun formatPoints(value: BigDecimal): String =
        EscPos.formatGrouped(value, if (value.stripTrailingZeros().scale() <= 0) 0 else 2)

    /**
     * Zero prints unsigned, so a member with nothing earned sees "0" rather than "+0".
     */
    private fun signedPoints(sign: String, value: BigDecimal): String =
        if (value.signum() == 0) "0" else sign + formatPoints(value)

    /**
     * Right-aligns within the width. Text already wider than the width is neither padded nor cut.
     */
    private fun padCells(text: String, width: Int): String =
        " ".repeat((width - EscPos.cells(text)).coerceAtLeast(0)) + text

    /**
     * When [ReceiptDesign.showMyInvoisQr] is on, prints the MyInvois QR code
     * whose payload is built by [ReceiptMyInvoisQrUrlBuilder], captioned with
     * the design's caption or the default localised one. Nothing is printed
     * when the builder returns no URL.
     */
    private fun writeMyInvoisQr(
        b: EscPos.Buffer,
        design: ReceiptDesign,
        cols: Int,
        receipt: Receipt,
        till: SalesTill?,
        store: Store,
    ) {
        if (!design.showMyInvoisQr) return
        // accountNo is read fresh for each render. With no URL, nothing is written, including the
        // dash line.
        val url = ReceiptMyInvoisQrUrlBuilder.urlFor(
            design = design,
            receipt = receipt,
            store = store,
            till = till,
            accountNo = accountNo(),
        ) ?: return
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.ALIGN_CENTER)
        // A blank design caption falls back to the localised default.
        b.line(design.myInvoisQrCaption?.takeIf { it.isNotBlank() } ?: strings(design).myInvoisQr)
        b.write(renderQrCode(url, errorCorrection = QrErrorCorrection.M))
        b.write(EscPos.ALIGN_LEFT)
    }


    /**
     * Feedback QR pointing at `${feedbackBaseUrl}/f/{receiptId}`. No-op when disabled,
     * not configured, or the receipt has no id.
     */
    private fun writeFeedbackQr(
        b: EscPos.Buffer,
        design: ReceiptDesign,
        cols: Int,
        receiptId: UUID,
    ) {
        if (!design.showFeedbackQr || feedbackBaseUrl.isBlank()) return
        if (receiptId == EMPTY_UUID) return
        val s = strings(design)
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.ALIGN_CENTER)
        b.line(s.feedback)
        // Trailing slashes are removed so exactly one slash precedes "f".
        b.write(renderQrCode(feedbackBaseUrl.trimEnd('/') + "/f/" + receiptId))
        b.write(EscPos.ALIGN_LEFT)
    }

    private fun lineTotalBeforeDiscount(item: LineItem, design: ReceiptDesign): BigDecimal {
        // With add-on details hidden, the stored subtotal is used as is. Otherwise the row shows
        // only the item's own price, because add-on rows follow with their own amounts.
        if (design.hideAddOnsDetails) return item.subTotalBeforeDiscount
        // Recompute as unit price × quantity × portion multiplier (1 when unset).
        val mult = if (item.portionMultiplier > BigDecimal.ZERO) item.portionMultiplier else BigDecimal.ONE
        return item.unitPrice.multiply(item.quantity).multiply(mult)
    }

    /**
     * Renders one line item. With [priceAddOns] each add-on prints with its price;
     * otherwise add-on names are wrapped without prices.
     */
    private fun writeLineItem(
        b: EscPos.Buffer,
        item: LineItem,
        rowNum: Int,
        cols: Int,
        design: ReceiptDesign,
        priceAddOns: Boolean = true,
    ) {
        val s = strings(design)
        if (item.isBundleComponent) {
            val label = item.description.orEmpty()
            // The quantity suffix only appears for quantities above one.
            val name = "  " + if (item.quantity > BigDecimal.ONE) "$label x${plainQuantity(item.quantity)}" else label
            // A zero adjustment prints the name alone. A positive one gets an explicit "+".
            if (item.priceAdjustment.signum() != 0) {
                val adj =
                    if (item.priceAdjustment > BigDecimal.ZERO) "+${EscPos.formatMoney(item.priceAdjustment)}"
                    else EscPos.formatMoney(item.priceAdjustment)
                b.line(EscPos.formatTwoColumns(name, adj, cols))
            } else {
                b.line(name)
            }
            return
        }
        var name = item.description.orEmpty()
        // A portion label is appended as " (Full)"; skipped when blank.
        if (!item.portionLabel.isNullOrBlank()) name += " (${item.portionLabel})"
        if (design.showRowNumber) name = "$rowNum. $name"
        if (design.showItemCode && !item.code.isNullOrEmpty()) name += " [${item.code}]"

        // Append the drug-category label; OTC prints nothing.
        item.drugCategory?.takeIf { it != DrugCategory.OTC }?.let { dc ->
            val label = formatDrugCategory(dc)
            if (label.isNotEmpty()) name += " $label"
        }

        if (item.isGift) name += " ${s.freeGift}"

        b.write(EscPos.BOLD_ON)
        if (design.showItemTotal) {
            b.writeItemRow(
                "${plainQuantity(item.quantity)}x $name",
                EscPos.formatMoney(lineTotalBeforeDiscount(item, design)),
                cols,
            )
        } else {
            b.line(name)
        }
        b.write(EscPos.BOLD_OFF)

        // compareTo ignores scale, so a quantity of 1.00 counts as one. equals would treat it as
        // different and print a redundant "1.00 x price" line.
        if (design.showItemTotal && item.quantity.compareTo(BigDecimal.ONE) != 0) {
            b.line("  ${plainQuantity(item.quantity)} x ${EscPos.formatMoney(item.unitPrice)}")
        }

        writeJewelleryDetail(b, item, cols, s)

        if (design.showItemDiscount && item.discount > BigDecimal.ZERO) {
            b.line(EscPos.formatTwoColumns("  ${s.lineDiscount}", "-${EscPos.formatMoney(item.discount)}", cols))
        }
        if (design.showItemTax && item.tax > BigDecimal.ZERO) {
            b.line(EscPos.formatTwoColumns("  ${s.lineTax}", EscPos.formatMoney(item.tax), cols))
        }

        // Batch + expiry.
        item.batchNo.let { batch ->
            if (!batch.isNullOrEmpty()) {
                val expiry = item.batchExpiryDate
                b.line(
                    if (expiry != null)
                        "  ${s.batch} $batch ${s.expiry} ${expiry.format(DATE)}"
                    else
                        "  ${s.batch} $batch",
                )
            }
        }

        // The counter-collection notice only prints for gifts still pending.
        if (item.isGift && item.giftCollectionStatus == GiftCollectionStatus.Pending) {
            b.write(EscPos.BOLD_ON)
            b.line("  >> ${s.collectAtCounter}")
            b.write(EscPos.BOLD_OFF)
        }

        if (!design.hideAddOnsDetails && item.addOnItems.isNotEmpty()) {
            for (addOn in item.addOnItems) {
                if (priceAddOns) {
                    b.line(EscPos.formatTwoColumns("  + ${addOn.description}", EscPos.formatMoney(addOn.subTotal), cols))
                } else {
                    // Wrap long add-on text instead of truncating it at the chit width.
                    val text = addOn.description.orEmpty()
                    // 4 is the width of the "  + " leader. coerceAtLeast(1) keeps the width
                    // positive on very narrow chits.
                    EscPos.wrap(text, (cols - 4).coerceAtLeast(1)).forEachIndexed { i, part ->
                        b.line((if (i == 0) "  + " else "    ") + part) // "    " indents continuations past the "  + " leader
                    }
                }
            }
        }
    }

    /**
     * Writes a two-column item row, wrapping the left text across lines when it is too wide
     * to share its line with the right-aligned [right] value.
     */
    private fun EscPos.Buffer.writeItemRow(
        name: String,
        right: String,
        cols: Int,
    ) {
        // The one extra column is the gap between the two columns. At 42 columns with a 5-cell
        // amount, maxLeft is 36. When the amount leaves no room (maxLeft < 1), the row is handed
        // to formatTwoColumns unwrapped.
        val maxLeft = cols - EscPos.cells(right) - 1
        if (maxLeft >= 1 && EscPos.cells(name) > maxLeft) {
            val parts = EscPos.wrap(name, maxLeft)
            for (part in parts.dropLast(1)) line(part)
            // Only the last wrapped part shares its line with the amount.
            line(EscPos.formatTwoColumns(parts.last(), right, cols))
        } else {
            line(EscPos.formatTwoColumns(name, right, cols))
        }
    }

    private fun writeGroupSubtotal(
        b: EscPos.Buffer,
        header: String?,
        items: List<LineItem>,
        cols: Int,
        s: PrintStrings,
    ) {
        // A null or empty header prints no subtotal line.
        if (header.isNullOrEmpty()) return
        // This sums after-tax subtotals, which can differ from the pre-discount amounts on the
        // item rows. An empty list gives zero.
        val subtotal = items.fold(BigDecimal.ZERO) { acc, li -> acc + li.subTotalAfterTax }
        val label = "  $header ${s.groupTotalSuffix}"
        b.line(EscPos.formatTwoColumns(label, EscPos.formatMoney(subtotal), cols))
    }

    private fun getLineItemGroups(
        items: List<LineItem>,
        s: PrintStrings,
    ): List<Pair<String?, List<LineItem>>> {
        // Revoked rows are dropped before consolidation, so they never merge into visible rows.
        val visibleItems = items.filter { !it.isRevoked }
        if (visibleItems.isEmpty()) return emptyList()

        // Consolidate duplicate rows and place bundle components under their parent
        // before grouping.
        val consolidated = orderWithBundleComponents(consolidateReceiptLines(visibleItems))

        // Grouping starts when any row has a guest number or a portion label. Otherwise a single
        // null-header group is returned, which prints no group subtotal.
        if (consolidated.none { (it.guestNo ?: 0) > 0 || !it.portionLabel.isNullOrBlank() }) {
            return listOf(null to consolidated)
        }

        val groups = mutableListOf<Pair<String?, List<LineItem>>>()

        // A null or zero guest number counts as shared.
        val sharedItems = consolidated.filter { (it.guestNo ?: 0) == 0 }
        if (sharedItems.isNotEmpty()) {
            groups.add(s.shared to sharedItems)
        }

        val guestLabel = s.groupLabel(guestGroupLabel)
        // toSortedMap prints guests in ascending number order, not first-seen order.
        consolidated
            .filter { (it.guestNo ?: 0) > 0 }
            .groupBy { it.guestNo!! }
            .toSortedMap()
            .forEach { (guestNo, guestItems) ->
                groups.add("$guestLabel $guestNo" to guestItems)
            }

        return groups
    }

    /**
     * Places each bundle's component rows right after their parent row.
     * Bundle-less lists keep their incoming order untouched.
     */
    private fun orderWithBundleComponents(items: List<LineItem>): List<LineItem> {
        // With no bundle rows the same list instance is returned.
        if (items.none { it.isBundleParent || it.isBundleComponent }) return items
        // Every component must carry a bundleLineItemId, or `!!` throws. Components are emitted
        // only after a parent whose lineItemId matches.
        val components = items.filter { it.isBundleComponent }.groupBy { it.bundleLineItemId!! }
        val ordered = ArrayList<LineItem>(items.size)
        for (item in items.filter { !it.isBundleComponent }) {
            ordered.add(item)
            if (item.isBundleParent) components[item.lineItemId]?.let { ordered.addAll(it) }
        }
        return ordered
    }

    /**
     * Renders a kitchen chit for [order], headed by [kitchenName], at [charactersPerLine]
     * characters per line.
     */
    fun renderKitchenOrder(
        order: KitchenOrder,
        kitchenName: String,
        charactersPerLine: Int = 42,
    ): ByteArray {
        val s = getChitStrings()
        val b = EscPos.Buffer()
        b.beginDocument()
        // Cancellation orders print the cancel banner first and then skip the Rush/VIP tag below.
        val addItem = order.kind == KitchenOrderKind.Cancellation
        writeCancelBanner(b, addItem, s)

        // Rush/VIP tag; skipped on cancellations.
        if (!addItem && order.priority != KitchenOrderPriority.Normal) {
            b.write(EscPos.ALIGN_CENTER)
            b.write(EscPos.DOUBLE_ON)
            b.write(EscPos.BOLD_ON)
            b.line(if (order.priority == KitchenOrderPriority.Rush) s.rush else s.vip)
            // Resets size and bold so the kitchen name block starts from a known style.
            b.write(EscPos.NORMAL_SIZE)
            b.write(EscPos.BOLD_OFF)
        }

        // Kitchen name, centered at double size and wrapped to half the line width
        // so a long name never overflows.
        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.DOUBLE_ON)
        // Double size doubles each character's width, so 42 columns hold 21 characters.
        // coerceAtLeast(1) keeps the wrap width positive when charactersPerLine is 0 or 1.
        for (part in EscPos.wrap(kitchenName, (charactersPerLine / 2).coerceAtLeast(1))) {
            b.line(part)
        }
        b.write(EscPos.NORMAL_SIZE)
        b.line(EscPos.equalLine(charactersPerLine))

        writeChitHeader(b, order, charactersPerLine, s)
        b.line(EscPos.dashLine(charactersPerLine))
        writeChitItems(b, order, charactersPerLine)

        if (!order.notes.isNullOrEmpty()) {
            b.line(EscPos.dashLine(charactersPerLine))
            b.write(EscPos.BOLD_ON)
            b.line("${s.note} ${order.notes}")
            b.write(EscPos.BOLD_OFF)
        }

        b.line(EscPos.equalLine(charactersPerLine))
        // Three feeds advance the paper so the last printed line clears the cut.
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    /** Prints the cancellation banner when [isCancellation] is set. */
    private fun writeCancelBanner(
        b: EscPos.Buffer,
        isCancellation: Boolean,
        s: PrintStrings,
    ) {
        if (!isCancellation) return
        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.DOUBLE_ON)
        b.write(EscPos.BOLD_ON)
        b.line(s.cancelItem)
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)
    }

    /**
     * Chit header: the takeaway/for-here banner, the table, the queue number or order
     * reference when there is no table, then the customer, waiter, time and course rows.
     */
    private fun writeChitHeader(
        b: EscPos.Buffer,
        order: KitchenOrder,
        cols: Int,
        s: PrintStrings,
    ) {
        val table = order.tableNo?.takeIf { it.isNotBlank() }
        // Takeaway unless the order has a table or an explicitly chosen service mode.
        val isTakeaway = order.serviceMode == ServiceMode.Takeaway || (table == null && !order.explicitServiceMode)

        b.write(EscPos.ALIGN_CENTER)
        b.write(EscPos.DOUBLE_ON)
        b.write(EscPos.BOLD_ON)
        b.line(if (isTakeaway) s.takeawayBanner else s.forHere)
        if (table != null) b.line("${s.table} $table")
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)

        // Without a table, print the queue number large, or the order reference when no
        // queue number is set.
        val callout = order.callNo?.takeIf { it.isNotBlank() }
        if (table == null) {
            // The queue number or order reference only prints when there is no table.
            if (callout != null) writeBigLabelled(b, s.queueNo, callout, cols)
            else writeBigLabelled(b, s.order, chitOrderRef(order), cols)
        }

        b.write(EscPos.ALIGN_LEFT)
        b.write(EscPos.BOLD_ON)
        order.customerName?.takeIf { it.isNotBlank() }?.let { b.labelled(s.customer, it, cols) }
        order.waiterName?.takeIf { it.isNotBlank() }?.let { b.labelled(s.waiter, it, cols) }
        b.labelled(s.time, inTenantZone(order.sentAt).format(DATE_TIME), cols)
        // A course of zero or less is not printed.
        order.course?.takeIf { it > 0 }?.let { b.labelled(s.course, it.toString(), cols) }
        b.write(EscPos.BOLD_OFF)
    }

    private fun writeBigLabelled(
        b: EscPos.Buffer,
        label: String,
        value: String,
        cols: Int,
    ) {
        val halfCols = cols / 2
        b.write(EscPos.ALIGN_CENTER)
        // Double width halves the usable columns. At 42 columns halfCols is 21, so an 8-character
        // label plus a space plus a 12-character value (21) stays on one line, and a 13-character
        // value splits.
        if (label.length + 1 + value.length > halfCols) {
            // Too wide for one double-width line: label on its own line, value below.
            b.write(EscPos.BOLD_ON)
            b.line(label)
            b.write(EscPos.BOLD_OFF)
            // A value wider than half the line drops to double height only so it still fits;
            // shorter values stay fully double-sized.
            b.write(if (value.length > halfCols) EscPos.DOUBLE_HEIGHT_ON else EscPos.DOUBLE_ON)
            b.write(EscPos.BOLD_ON)
            b.line(value)
        } else {
            b.write(EscPos.DOUBLE_ON)
            b.write(EscPos.BOLD_ON)
            b.line("$label $value")
        }
        b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.BOLD_OFF)
    }

    /**
     * Fallback order is call number, then ticket number, then "#" plus the last four characters of
     * the order id. Blank values are skipped.
     */
    private fun chitOrderRef(order: KitchenOrder): String =
        order.callNo?.takeIf { it.isNotBlank() }
            ?: order.ticketNo.takeIf { it.isNotBlank() }
            ?: "#${order.kitchenOrderId.toString().takeLast(4)}"


    /** Double-height quantity prefix + item name (wraps), then modifiers and item notes. */
    private fun writeChitItems(b: EscPos.Buffer, order: KitchenOrder, cols: Int) {
        b.write(EscPos.DOUBLE_HEIGHT_ON)
        for (item in order.items) {
            for (line in hanging("${plainQuantity(item.quantity)}x ", item.productName, cols)) {
                b.line(line)
            }
            b.write(EscPos.NORMAL_SIZE)
            for (mod in item.modifiers) {
                for (line in hanging("  + ", mod.description ?: "", cols)) b.line(line)
            }
            val notes = item.notes
            if (!notes.isNullOrEmpty()) {
                b.write(EscPos.BOLD_ON)
                for (line in hanging("  >> ", notes, cols)) b.line(line)
                b.write(EscPos.BOLD_OFF)
            }
            // Switch back to double height for the next item's quantity and name, because the
            // modifiers and notes above reset the size to normal.
            b.write(EscPos.DOUBLE_HEIGHT_ON)
        }
        // Leave normal size on after the last item so the content that follows does not print
        // double height.
        b.write(EscPos.NORMAL_SIZE)
    }

    /** `marker` + text, continuation lines indented to the marker's width — wrapped lines
     *  always align under the text, never under the marker. */
    private fun hanging(marker: String, text: String, cols: Int): List<String> {
        // The wrap width is never below 1, even when the marker is as wide as the line. With 42
        // columns and "  >> ", the text wraps at 37.
        val lines = EscPos.wrap(text, (cols - marker.length).coerceAtLeast(1))
        val indent = " ".repeat(marker.length)
        return lines.mapIndexed { i, line -> if (i == 0) marker + line else indent + line }
    }

    /**
     * Render the print jobs for a kitchen batch.
     *
     * With `combined = true` and more than one order, everything merges into one job: one banner
     * set (cancellation/priority), the shared ticket header, then one bold `** STATION **` group
     * per order, the distinct order notes once, a single cut. Otherwise every order renders as
     * its own chit.
     */
    fun renderKitchenChits(
        orders: List<KitchenOrder>,
        stationNames: Map<UUID, String>,
        charactersPerLine: Int = 42,
        combined: Boolean = false,
    ): List<ByteArray> {
        if (orders.isEmpty()) return emptyList()
        // A single order renders the same with or without `combined`, as one chit.
        if (!combined || orders.size == 1) {
            // An unknown kitchen id gives an empty station name rather than failing.
            return orders.map { renderKitchenOrder(it, stationNames[it.kitchenId].orEmpty(), charactersPerLine) }
        }

        val cols = charactersPerLine
        val s = getChitStrings()
        val b = EscPos.Buffer()
        b.beginDocument()

        // Shared banners — cancellation outranks priority.
        val anyCancellation = orders.any { it.kind == KitchenOrderKind.Cancellation }
        writeCancelBanner(b, anyCancellation, s)
        // The highest ordinal wins. The fallback only applies to an empty list, which the early
        // return above excludes.
        val priority = orders.maxByOrNull { it.priority.ordinal }?.priority ?: KitchenOrderPriority.Normal
        // The priority banner is suppressed whenever any order is a cancellation.
        if (!anyCancellation && priority != KitchenOrderPriority.Normal) {
            b.write(EscPos.ALIGN_CENTER); b.write(EscPos.DOUBLE_ON); b.write(EscPos.BOLD_ON)
            b.line(if (priority == KitchenOrderPriority.Rush) s.rush else s.vip)
            b.write(EscPos.NORMAL_SIZE); b.write(EscPos.BOLD_OFF)
        }
        // The shared header comes from the first order only.
        writeChitHeader(b, orders.first(), cols, s)
        b.line(EscPos.equalLine(cols))

        // One bold station group per order, station first.
        orders.forEachIndexed { i, order ->
            if (i > 0) b.line(EscPos.dashLine(cols))
            b.write(EscPos.ALIGN_CENTER); b.write(EscPos.BOLD_ON)
            for (line in EscPos.wrap("** ${stationNames[order.kitchenId].orEmpty().uppercase()} **", cols)) {
                b.line(line)
            }
            b.write(EscPos.BOLD_OFF); b.write(EscPos.ALIGN_LEFT)
            writeChitItems(b, order, cols)
        }

        // Distinct order notes once.
        val ticketNotes = orders.mapNotNull { it.notes }.filter { it.isNotEmpty() }.distinct()
        if (ticketNotes.isNotEmpty()) {
            b.line(EscPos.dashLine(cols))
            b.write(EscPos.BOLD_ON)
            ticketNotes.forEach { b.line("${s.note} $it") }
            b.write(EscPos.BOLD_OFF)
        }
        b.line(EscPos.equalLine(cols))
        // Feed four blank lines before the cut, while the test page feeds two.
        repeat(4) { b.write(EscPos.LINE_FEED) }
        b.write(EscPos.PAPER_CUT)
        return listOf(b.toByteArray())
    }

    /** A short fixed test chit for checking a kitchen printer. */
    fun renderKitchenTestPage(charactersPerLine: Int = 42): ByteArray {
        val b = EscPos.Buffer()
        b.beginDocument()
        b.write(EscPos.ALIGN_CENTER); b.write(EscPos.DOUBLE_ON)
        b.line("KITCHEN")
        b.write(EscPos.NORMAL_SIZE)
        b.line(EscPos.equalLine(charactersPerLine))
        b.write(EscPos.ALIGN_LEFT); b.write(EscPos.DOUBLE_HEIGHT_ON)
        b.line("2x Test dish")
        b.write(EscPos.NORMAL_SIZE)
        b.line("  >> printer check")
        b.line(EscPos.equalLine(charactersPerLine))
        repeat(2) { b.write(EscPos.LINE_FEED) }
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    /** QR error-correction level. */
    private fun formatItemHeader(cols: Int, strings: PrintStrings): String {
        return EscPos.formatTwoColumns("# ${strings.item}", strings.amount, cols)
    }

    // This header has no "# " prefix and is used when row numbers are hidden, so the columns match
    // the item rows.
    private fun formatItemHeaderNoRow(cols: Int, strings: PrintStrings): String {
        return EscPos.formatTwoColumns(strings.item, strings.amount, cols)
    }

    // Module-internal entry points to the receipt helpers.
    internal fun writeStoreHeaderFor(b: EscPos.Buffer, design: ReceiptDesign, store: Store) {
        writeStoreHeader(b, design, store)
    }

    internal fun writeLineItemFor(b: EscPos.Buffer, item: LineItem, rowNum: Int, cols: Int, design: ReceiptDesign) {
        writeLineItem(b, item, rowNum, cols, design)
    }

    internal fun itemHeaderFor(cols: Int, design: ReceiptDesign): String {
        val strings = strings(design)
        return if (design.showRowNumber) formatItemHeader(cols, strings) else formatItemHeaderNoRow(cols, strings)
    }

    internal fun formatDateFor(date: LocalDate, design: ReceiptDesign): String = formatDate(date, design)

    private fun formatDate(date: LocalDate, design: ReceiptDesign): String {
        // With the Thai VAT summary on, dates print as day/month/Buddhist-era year. Otherwise they
        // use the ISO clock date.
        return if (design.showThaiVatSummary) {
            // Buddhist Era: year + 543
            "%02d/%02d/%d".format(date.dayOfMonth, date.monthValue, date.year + 543)
        } else {
            date.format(DATE)
        }
    }

    private fun formatDateAndTime(date: LocalDate, time: OffsetDateTime, design: ReceiptDesign): String {
        val datePart = formatDate(date, design)
        val timePart = inTenantZone(time).format(TIME)
        return "$datePart $timePart"
    }

    /** Converts to wall-clock time in the tenant zone for display; unchanged when no zone is set. */
    private fun inTenantZone(time: OffsetDateTime): OffsetDateTime =
        zone()?.let { time.atZoneSameInstant(it).toOffsetDateTime() } ?: time

    // 2.500 prints as "2.5", and 10.00 prints as "10". `toPlainString` avoids the "1E+1" form that
    // stripped values can take.
    private fun plainQuantity(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    private fun formatDrugCategory(cat: DrugCategory): String = when (cat) {
        DrugCategory.YaAntaray -> "[Ya-Antaray]"
        DrugCategory.GroupB -> "[Group B]"
        DrugCategory.GroupC -> "[Group C]"
        DrugCategory.DangerousDrug -> "[Dangerous]"
        DrugCategory.PsychotropicSubstance -> "[Psychotropic]"
        DrugCategory.GppTracked -> "[GPP]"
        else -> ""
    }

    /** Name for a till-closure pass-through row, plus " xN" when the quantity is above one
     *  (up to 2 decimals). */
    private fun formatPassThroughLabel(item: TillClosurePassThroughSummary): String {
        // Quantities of one or less, including zero and negatives, show the bare name.
        if (item.quantity <= BigDecimal.ONE) return item.name
        // `Locale.US` keeps '.' as the decimal separator whatever the device locale is. 2.5 gives
        // "x2.5", and 1.256 gives "x1.26".
        val df = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))
        return "${item.name} x${df.format(item.quantity)}"
    }

    private fun thankYou(design: ReceiptDesign): String = strings(design).thankYou

    /** A configured footer message replaces the default thank-you line — one row per line,
     *  word-wrapped to `cols`. */
    private fun footerLines(design: ReceiptDesign, strings: PrintStrings, cols: Int): List<String> {
        val note = design.footerMessage
        // A null or blank footer falls back to the default thank-you line.
        if (note.isNullOrBlank()) return listOf(strings.thankYou)
        val lines = mutableListOf<String>()
        note.split('\n').forEach { raw ->
            var rest = raw.trim()
            while (rest.length > cols) {
                // Break at the last space at or before index `cols`. With no usable space,
                // hard-cut at `cols`. With cols 10, "hello world again" gives "hello", "world",
                // "again".
                val cut = rest.lastIndexOf(' ', cols).let { if (it <= 0) cols else it }
                lines.add(rest.substring(0, cut).trimEnd())
                rest = rest.substring(cut).trimStart()
            }
            if (rest.isNotEmpty()) lines.add(rest)
        }
        return lines.ifEmpty { listOf(strings.thankYou) }
    }

    /** Symbol + grouped amount; two decimals only when the amount has a fractional part. */
    private fun formatDenomination(d: CashDenomination): String {
        // The zero check keeps 0.00 at no decimals whatever scale `stripTrailingZeros` leaves on
        // zero. 100.00 prints with no decimals, and 0.50 prints with two.
        val decimals = if (d.amount.signum() == 0 || d.amount.stripTrailingZeros().scale() <= 0) 0 else 2
        return "${d.symbol}${EscPos.formatGrouped(d.amount, decimals)}"
    }

    /** First 8 hex digits of the id. */
    private fun shortId(id: UUID): String = id.toString().replace("-", "").take(8)

    private fun formatDateTime(time: OffsetDateTime?): String {
        // A missing time prints as "-".
        if (time == null) return "-"
        return inTenantZone(time).format(DATE_TIME)
    }
}
