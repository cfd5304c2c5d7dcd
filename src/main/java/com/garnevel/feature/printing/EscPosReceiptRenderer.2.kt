package com.garnevel.feature.printing

import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.ConsignmentPayout
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import java.math.BigDecimal

class EscPosReceiptRenderer {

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
                EscPos.formatTwoColumns("  " + strings.delivered, qtyG29(line.deliveredQuantity), columns),
            )
            buffer.line(
                EscPos.formatTwoColumns("  " + strings.countedBack, qtyG29(line.returnedQuantity), columns),
            )
            // A null count or collection prints no line, but a zero prints as 0. Own use and waste
            // below are the opposite: they are skipped whenever they are zero.
            val closingCount = line.closingCountQuantity
            if (closingCount != null) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.onShelf, qtyG29(closingCount), columns),
                )
            }
            val collected = line.collectedQuantity
            if (collected != null) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.collected, qtyG29(collected), columns),
                )
            }
            if (line.ownUseQuantity.signum() != 0) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.ownUse, qtyG29(line.ownUseQuantity), columns),
                )
            }
            if (line.wasteQuantity.signum() != 0) {
                buffer.line(
                    EscPos.formatTwoColumns("  " + strings.waste, qtyG29(line.wasteQuantity), columns),
                )
            }
            // Physically sold, POS net sold, then the variance between them.
            buffer.line(
                EscPos.formatTwoColumns(
                    "  " + strings.physicalSold,
                    qtyG29(line.physicalSoldQuantity),
                    columns,
                ),
            )
            buffer.line(
                EscPos.formatTwoColumns(
                    "  " + strings.posNetSold,
                    qtyG29(line.posNetSoldQuantity),
                    columns,
                ),
            )
            // signedQty adds "+" only when the value is positive, so a zero variance prints
            // without a sign.
            buffer.line(
                EscPos.formatTwoColumns("  " + strings.variance, signedQty(line.varianceQuantity), columns),
            )
            // Payable: POS net quantity at the unit price, with the line amount.
            val payableRef = "  ${strings.payable} ${qtyG29(line.posNetSoldQuantity)}@" +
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
            EscPos.formatTwoColumns(strings.physicalSoldTotal, qtyG29(docket.physicalSoldUnits), columns),
        )
        buffer.line(
            EscPos.formatTwoColumns(strings.posNetSoldTotal, qtyG29(docket.posNetSoldUnits), columns),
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
            }.replace("{0}", qtyG29(unaccountedUnits))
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
                val saleColumn = "${qtyG29(line.posNetSoldQuantity)} " +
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
            payout.denominations.sortedByDescending { it.value }.forEach { denom ->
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
        val text = qtyG29(value)
        return if (sign > 0) "+$text" else text
    }
}
