/*
 * Lays a tax invoice out as a DocumentModel by driving one PageBuilder through header, buyer
 * block, item table, totals and footer, in that order. Each section draws at the builder's current
 * y and then advances it, so the call order in render is the order on paper. Item rows, the totals
 * block, the QR block, the footer note and the footer image each call fits first and start a new
 * page when the space they need is missing.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store

import java.math.BigDecimal

/**
 * Lays a page-sized tax invoice out onto the page.
 *
 * This is the page-sized counterpart to [EscPosReceiptRenderer]: a thermal
 * design must go there instead. The invoice number printed here is the POS
 * receipt number.
 */
class TaxInvoiceDocumentRenderer {

    /**
     * @param qrPayload the MyInvois QR payload to encode, or null when the code
     *   isn't available. Ignored unless [design] has [ReceiptDesign.showMyInvoisQr]
     *   or when it is blank.
     */
    fun render(
        receipt: Receipt,
        store: Store,
        design: ReceiptDesign,
        context: TaxInvoiceContext = TaxInvoiceContext(),
        qrPayload: String? = null,
    ): DocumentModel {
        // A null spec means the design's size has no page layout, so the method throws before
        // anything is drawn.
        val spec = PageSpec.forPaperSize(design.size) ?: throw IllegalArgumentException(
            "TaxInvoiceDocumentRenderer needs a page size, got ${design.size}. " +
                "A thermal design must go to EscPosReceiptRenderer instead.",
        )
        // Columns are worked out once and shared by the column header and every row, so headings
        // and cells line up.
        val columns = InvoiceColumns.of(spec, design)
        val builder = PageBuilder(spec)

        builder.writeHeader(spec, store, design, context, receipt)
        builder.writeBuyer(spec, receipt, design, context)
        builder.writeItems(spec, columns, receipt, design, context)
        builder.writeTotals(spec, receipt, context)
        builder.writeFooter(spec, design, context, qrPayload)

        return builder.build(context)
    }

    private fun PageBuilder.writeHeader(
        spec: PageSpec,
        store: Store,
        design: ReceiptDesign,
        context: TaxInvoiceContext,
        receipt: Receipt,
    ) {
        // A letterhead image replaces the name+address block rather than sitting
        // above it.
        val letterhead = design.letterheadImageStoreId ?: design.imageStoreId
        // The letterhead id falls back to the design's general image id, and a blank id counts as
        // none, so the store's name and address are drawn instead.
        if (letterhead != null && letterhead.isNotBlank()) {
            op(
                DrawOp.ImageSlot(
                    storeId = letterhead,
                    xMm = spec.marginMm,
                    yMm = y,
                    widthMm = spec.contentWidthMm,
                    heightMm = LETTERHEAD_HEIGHT_MM,
                ),
            )
            // Moves down past the 28 mm image plus a 4 mm gap, 32 mm in all.
            advance(LETTERHEAD_HEIGHT_MM + 4.0)
        } else {
            text(store.name, spec.marginMm, TextStyle(sizePt = 14.0, bold = true))
            for (line in storeAddressLines(store)) {
                text(line, spec.marginMm, TextStyle(sizePt = 8.5))
            }
            advance(2.0)
        }

        val registration = store.taxRegistration
        // The company registration number is printed whenever it is non-blank, while the TIN and
        // SST numbers also need their design flags. If every value is blank, regLines is empty and
        // only the 3 mm gap is left.
        val regLines = buildList {
            registration.registrationNo?.takeIf { it.isNotBlank() }
                ?.let { add("${context.companyRegLabel}: $it") }
            if (design.showTaxNo) {
                registration.tin?.takeIf { it.isNotBlank() }
                    ?.let { add("${context.tinLabel}: $it") }
            }
            if (design.showSstRegistrationNo) {
                registration.sstRegistrationNo?.takeIf { it.isNotBlank() }
                    ?.let { add("${context.sstLabel}: $it") }
            }
        }
        for (line in regLines) {
            text(line, spec.marginMm, TextStyle(sizePt = 8.5))
        }
        advance(3.0)

        // Passing the full content width gives the centred title the whole line to centre within.
        text(context.title, spec.marginMm, TextStyle(sizePt = 13.0, bold = true, align = TextAlign.Center), spec.contentWidthMm)
        advance(1.5)
        rule(spec)

        text("${context.invoiceNoLabel}: ${receipt.no}", spec.marginMm, TextStyle(bold = true))
        text("${context.dateLabel}: ${receipt.date}", spec.marginMm)
        // The cashier line needs both the design flag and a non-blank cashier on the receipt.
        if (design.showCashierName) {
            receipt.cashier?.takeIf { it.isNotBlank() }
                ?.let { text("${context.cashierLabel}: $it", spec.marginMm) }
        }
        advance(2.0)
    }

    private fun storeAddressLines(store: Store): List<String> = buildList {
        val address = store.address
        // Each street line is printed on its own line.
        addAll(listOfNotNull(address.street, address.street2, address.line3).filter { it.isNotBlank() })
        // Postcode, city and state share one line, joined by single spaces, with blank parts
        // dropped: a postcode and a state with a blank city give "postcode state".
        listOfNotNull(address.postcode, address.city, address.state)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .let { if (it.isNotBlank()) add(it) }
        // Phone and email are separated by two spaces, and the line is left out when both are
        // blank.
        listOfNotNull(store.telephone, store.email)
            .filter { it.isNotBlank() }
            .joinToString("  ")
            .let { if (it.isNotBlank()) add(it) }
    }

    private fun PageBuilder.writeBuyer(
        spec: PageSpec,
        receipt: Receipt,
        design: ReceiptDesign,
        context: TaxInvoiceContext,
    ) {
        // customerName is non-null, unlike customerTaxId, so only blankness is checked.
        val name = receipt.customerName.takeIf { it.isNotBlank() }
        val tin = receipt.customerTaxId?.takeIf { it.isNotBlank() }
        // With neither a name nor a shown TIN, the whole block is skipped, label included.
        if (name == null && (tin == null || !design.showBuyerTaxId)) return

        // The label is printed whenever a name is present, even if the TIN is hidden.
        text(context.billedToLabel, spec.marginMm, TextStyle(bold = true))
        if (name != null) text(name, spec.marginMm)
        if (design.showBuyerTaxId && tin != null) {
            text("${context.tinLabel}: $tin", spec.marginMm)
        }
        advance(2.0)
    }

    private fun PageBuilder.writeItems(
        spec: PageSpec,
        columns: InvoiceColumns,
        receipt: Receipt,
        design: ReceiptDesign,
        context: TaxInvoiceContext,
    ) {
        // Re-printed at the head of every continuation page.
        beginRepeatingHeader { writeColumnHeader(it, spec, columns, context) }
        // The lambda covers continuation pages only, so the first page's header is drawn directly
        // here.
        writeColumnHeader(this, spec, columns, context)

        var row = 0
        for (item in receipt.items) {
            // row counts from 1 and goes up before the fit check, so the number passed to the
            // columns is the item's 1-based position in receipt.items.
            row++
            if (!fits(ROW_HEIGHT_MM)) newPage(context)
            writeRow(this, columns, item, row, design)
        }
        // Closes the repeating span, so it only covers page breaks taken inside the item loop.
        endRepeatingHeader()
        advance(1.0)
        rule(spec)
    }

    /**
     * It takes the builder as a parameter rather than being an extension, so the repeating-header
     * lambda can pass in whichever builder it receives.
     */
    private fun writeColumnHeader(
        builder: PageBuilder,
        spec: PageSpec,
        columns: InvoiceColumns,
        context: TaxInvoiceContext,
    ) {
        val style = TextStyle(sizePt = 8.5, bold = true)
        for (column in columns) {
            // Each heading uses its column's alignment and width, matching the cells beneath it.
            builder.op(DrawOp.Text(column.xMm, builder.y, column.title(context), style.copy(align = column.align), column.widthMm))
        }
        builder.advance(ROW_HEIGHT_MM)
        builder.rule(spec)
    }

    private fun writeRow(
        builder: PageBuilder,
        columns: InvoiceColumns,
        item: LineItem,
        row: Int,
        design: ReceiptDesign,
    ) {
        // y is read once so every cell in the row shares one top edge, and the single advance
        // comes after all cells are drawn.
        val rowY = builder.y
        for (column in columns) {
            builder.op(
                DrawOp.Text(
                    xMm = column.xMm,
                    yMm = rowY,
                    text = column.value(item, row, design),
                    style = TextStyle(align = column.align),
                    widthMm = column.widthMm,
                ),
            )
        }
        builder.advance(ROW_HEIGHT_MM)
    }

    private fun PageBuilder.writeTotals(spec: PageSpec, receipt: Receipt, context: TaxInvoiceContext) {
        // The fit check keeps the block whole: with all three lines present it asks for (3 + 1) ×
        // 5 + 4 = 24 mm.
        val pairs = buildList<Pair<String, BigDecimal>> {
            // The subtotal is summed from the line subtotals through InvoiceMoney.sumRounded,
            // while the total line further down prints receipt.totalAfterTax.
            add(context.subtotalLabel to InvoiceMoney.sumRounded(receipt.items.map { it.subTotal }))
            // A positive discount is printed as a negative amount.
            receipt.discount?.takeIf { it > BigDecimal.ZERO }?.let { add(context.discountLabel to it.negate()) }
            // A zero tax amount prints no tax line.
            receipt.totalTax.takeIf { it > BigDecimal.ZERO }?.let { add(context.taxLabel to it) }
        }

        // The pairs plus the total line, with room for the spacing around them.
        if (!fits((pairs.size + 1) * ROW_HEIGHT_MM + 4.0)) newPage(context)

        // Labels start at 55% of the content width and span 25%, and values take the last 20%.
        // With a 15 mm margin and 180 mm content width this gives labelX 114, labelWidth 45,
        // valueX 159 and valueWidth 36.
        val labelX = spec.marginMm + spec.contentWidthMm * 0.55
        val labelWidth = spec.contentWidthMm * 0.25
        val valueX = labelX + labelWidth
        val valueWidth = spec.contentWidthMm - (labelX - spec.marginMm) - labelWidth

        for ((label, amount) in pairs) {
            op(DrawOp.Text(labelX, y, label, TextStyle(align = TextAlign.Right), labelWidth))
            op(DrawOp.Text(valueX, y, InvoiceMoney.format(amount), TextStyle(align = TextAlign.Right), valueWidth))
            advance(ROW_HEIGHT_MM)
        }

        // A 1 mm gap sets the total apart from the rows above it, and the 8 mm advance after it
        // leaves space before the footer.
        advance(1.0)
        val emphasis = TextStyle(sizePt = 11.0, bold = true, align = TextAlign.Right)
        op(DrawOp.Text(labelX, y, context.totalLabel, emphasis, labelWidth))
        op(DrawOp.Text(valueX, y, InvoiceMoney.format(receipt.totalAfterTax), emphasis, valueWidth))
        advance(8.0)
    }

    private fun PageBuilder.writeFooter(
        spec: PageSpec,
        design: ReceiptDesign,
        context: TaxInvoiceContext,
        qrPayload: String?,
    ) {
        // The fit check asks for 28 mm, the 22 mm code plus 6, but the block then advances only 26
        // mm.
        if (design.showMyInvoisQr && !qrPayload.isNullOrBlank()) {
            if (!fits(QR_SIZE_MM + 6.0)) newPage(context)
            op(DrawOp.QrSlot(qrPayload, spec.marginMm, y, QR_SIZE_MM))
            (design.myInvoisQrCaption?.takeIf { it.isNotBlank() } ?: context.qrCaption)
                ?.takeIf { it.isNotBlank() }?.let {
                    // The caption is the design's non-blank caption, otherwise context.qrCaption,
                    // otherwise nothing. It sits 3 mm right of the code at the code's vertical
                    // middle, y + 11 mm.
                    op(DrawOp.Text(spec.marginMm + QR_SIZE_MM + 3.0, y + QR_SIZE_MM / 2, it, TextStyle(sizePt = 8.0)))
                }
            advance(QR_SIZE_MM + 4.0)
        }

        design.documentFooterNote
            ?.takeIf { it.isNotBlank() }
            ?.let {
                // Before the note, the check asks for two row heights, 10 mm.
                if (!fits(ROW_HEIGHT_MM * 2)) newPage(context)
                text(it, spec.marginMm, TextStyle(sizePt = 8.0))
                advance(2.0)
            }

        design.footerImageStoreId?.takeIf { it.isNotBlank() }?.let { image ->
            if (!fits(FOOTER_HEIGHT_MM)) newPage(context)
            // The footer image spans the content width at 18 mm high, the same height its fit
            // check asked for.
            op(DrawOp.ImageSlot(image, spec.marginMm, y, spec.contentWidthMm, FOOTER_HEIGHT_MM))
            advance(FOOTER_HEIGHT_MM)
        }
    }

    /**
     * All sizes are millimetres of page space, and ROW_HEIGHT_MM sets the step for header lines,
     * item rows, totals lines and the fit checks built on them.
     */
    private companion object {
        const val ROW_HEIGHT_MM = 5.0
        const val LETTERHEAD_HEIGHT_MM = 28.0
        const val QR_SIZE_MM = 22.0
        const val FOOTER_HEIGHT_MM = 18.0
    }
}
