/*
 * Lays out a vehicle service job sheet as positioned draw operations on pages and returns them as
 * a DocumentModel. render first checks that the design has a page size. It then calls the writers
 * in a fixed order: header, vehicle block, line-item sections, totals, next-service list and
 * signatures. Every writer draws at the shared PageBuilder's current y and moves it down, so the
 * call order is the top-to-bottom order on paper. Before blocks that should stay together, writers
 * call fits() and, if needed, newPage with the page context, while line-item sections register a
 * repeating column header.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.ProductAccountingClass
import com.garnevel.core.model.ProductAccountingClassifier
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store
import com.garnevel.core.model.Vehicle
import java.time.format.DateTimeFormatter

/**
 * Lays out a **job sheet** (service repair tax invoice) as a [DocumentModel].
 */
internal class JobSheetDocumentRenderer {

    /**
     * Render [receipt] as a page-placed-once [DocumentModel].
     *
     * @param design must have a reportable page size; thermal designs keep using ESC/POS.
     * @param vehicle when non-null, the plate falls back to it and the make-model / tyre-size
     *   fields are drawn from it. The dated fields (dropped-off, promised, picked-up) come
     *   from the receipt.
     * @param serviceDue items listed under the next-service heading.
     */
    fun render(
        receipt: Receipt,
        store: Store,
        design: ReceiptDesign,
        context: JobSheetContext = JobSheetContext(),
        vehicle: Vehicle? = null,
        serviceDue: List<JobSheetServiceDue> = emptyList(),
    ): DocumentModel {
        // If the design's size has no PageSpec, requireNotNull throws IllegalArgumentException
        // before anything is drawn.
        val page = requireNotNull(PageSpec.forPaperSize(design.size)) {
            "JobSheetDocumentRenderer needs a page size, got ${design.size}. " +
                "A thermal design must go to EscPosReceiptRenderer instead."
        }
        // This one TaxInvoiceContext is passed to every newPage call and to build, so all pages
        // share it.
        val ctx = context.asPageContext()
        val b = PageBuilder(page)

        // The order is load-bearing: each writer starts at the y the previous one left and
        // advances it, so swapping calls reorders the printed blocks.
        writeHeader(b, page, store, design, context, receipt)
        writeVehicle(b, page, context, receipt, vehicle)
        writeSections(b, page, context, ctx, receipt)
        writeTotals(b, page, context, ctx, receipt)
        writeNextService(b, page, context, ctx, serviceDue)
        writeSignatures(b, page, context, ctx)

        return b.build(ctx)
    }

    // --- Header ----------------------------------------------------------------------

    private fun writeHeader(
        b: PageBuilder,
        page: PageSpec,
        store: Store,
        design: ReceiptDesign,
        docContext: JobSheetContext,
        receipt: Receipt,
    ) {
        // The letterhead (image or text) is this document's own, drawn once on page 1.
        val imageId = design.letterheadImageStoreId ?: design.imageStoreId
        // The letterhead image wins over text: letterheadImageStoreId is tried first, then
        // imageStoreId. A null or blank id falls back to the store name and address drawn as text.
        if (!imageId.isNullOrBlank()) {
            // The image slot gets a fixed 28 mm of height across the full content width, and y
            // then moves 4 mm further as a gap.
            b.op(DrawOp.ImageSlot(imageId, page.marginMm, b.y, page.contentWidthMm, LETTERHEAD_HEIGHT_MM))
            b.advance(LETTERHEAD_HEIGHT_MM + 4.0)
        } else {
            b.text(store.name, page.marginMm, TextStyle(14.0, bold = true))
            for (line in storeAddressLines(store)) {
                b.text(line, page.marginMm, TextStyle(8.5))
            }
            b.advance(2.0)
        }

        b.advance(2.0)
        b.text(
            docContext.title,
            page.marginMm,
            TextStyle(13.0, bold = true, align = TextAlign.Center),
            widthMm = page.contentWidthMm,
        )
        b.advance(1.5)
        b.rule(page)

        // After the job number, the date line always prints. The cashier line prints only when the
        // design enables it and the name is non-blank, and the customer line prints only when the
        // name is non-blank.
        b.text("${docContext.jobNoLabel}: ${receipt.no}", page.marginMm, TextStyle(bold = true))
        val meta = buildList {
            add("${docContext.dateLabel}: ${receipt.date}")
            if (design.showCashierName) {
                receipt.cashier?.takeIf { it.isNotBlank() }?.let { add("${docContext.cashierLabel}: $it") }
            }
            receipt.customerName.takeIf { it.isNotBlank() }?.let { add("${docContext.customerLabel}: $it") }
        }
        for (line in meta) b.text(line, page.marginMm)
        b.advance(2.0)
    }

    /**
     * Non-blank street lines each get their own line. Postcode, city and state are joined by
     * spaces into one line, and telephone and email are joined by two spaces into another. A group
     * whose parts are all null or blank adds no line, e.g. postcode "10200", city "Northfield" and
     * a blank state give "10200 Northfield".
     */
    private fun storeAddressLines(store: Store): List<String> {
        val a = store.address
        return buildList {
            addAll(listOfNotNull(a.street, a.street2, a.line3).filter { it.isNotBlank() })
            listOfNotNull(a.postcode, a.city, a.state).filter { it.isNotBlank() }
                .joinToString(" ").takeIf { it.isNotBlank() }?.also { add(it) }
            listOfNotNull(store.telephone, store.email).filter { it.isNotBlank() }
                .joinToString("  ").takeIf { it.isNotBlank() }?.also { add(it) }
        }
    }

    // --- Vehicle block ---------------------------------------------------------------

    private fun writeVehicle(
        b: PageBuilder,
        page: PageSpec,
        docContext: JobSheetContext,
        receipt: Receipt,
        vehicle: Vehicle?,
    ) {
        // The receipt's plate is used first, then the vehicle's. If neither is non-blank, the
        // return leaves writeVehicle and no vehicle box is drawn at all.
        val plate = receipt.vehiclePlateNo?.takeIf { it.isNotBlank() }
            ?: vehicle?.plateNo?.takeIf { it.isNotBlank() }
            ?: return

        val fields = buildList {
            add(docContext.plateLabel to plate)
            listOfNotNull(vehicle?.make, vehicle?.model).filter { it.isNotBlank() }
                .joinToString(" ").takeIf { it.isNotBlank() }
                ?.let { add(docContext.makeModelLabel to it) }
            // The "%,d" pattern inserts the default locale's grouping separator, so 123456 becomes
            // "123,456" in an English locale.
            receipt.odometerAtService?.let { add(docContext.odometerLabel to "%,d".format(it)) }
            // Front and rear sizes are joined with " / ", but distinct collapses identical sizes,
            // so equal front and rear tyres print once.
            listOfNotNull(vehicle?.tyreSizeFront, vehicle?.tyreSizeRear).filter { it.isNotBlank() }
                .distinct().joinToString(" / ").takeIf { it.isNotBlank() }
                ?.let { add(docContext.tyreSizeLabel to it) }
            receipt.droppedOffAt?.let { add(docContext.droppedOffLabel to it.format(STAMP)) }
            receipt.promisedAt?.let { add(docContext.promisedLabel to it.format(STAMP)) }
            receipt.pickedUpAt?.let { add(docContext.pickedUpLabel to it.format(STAMP)) }
        }

        // Two-column grid, filled column by column.
        val colCount = 2
        // This is ceiling division: 5 fields give 3 rows. The plate is always present, so rows is
        // at least 1 and index / rows cannot divide by zero.
        val rows = (fields.size + colCount - 1) / colCount
        val colWidth = page.contentWidthMm / colCount
        // Each value starts 38% of the way into its column, after the label.
        val labelWidth = colWidth * 0.38

        // boxTop is taken before the heading, so the border drawn later encloses the heading as
        // well as the grid.
        val boxTop = b.y
        b.advance(2.0)
        b.op(
            DrawOp.Text(
                page.marginMm + 2.0, b.y, docContext.vehicleLabel,
                TextStyle(8.5, bold = true),
            ),
        )
        b.advance(5.0)

        val gridTop = b.y
        // Fields fill down the first column and then the second. With 5 fields and 3 rows, indices
        // 0–2 go to column 0 rows 0–2 and indices 3–4 go to column 1 rows 0–1. Cells are placed at
        // absolute y without advancing, and the builder moves once after the loop.
        for ((index, field) in fields.withIndex()) {
            val (label, value) = field
            val col = index / rows
            val row = index % rows
            val x = page.marginMm + 2.0 + col * colWidth
            val y = gridTop + row * 5.0
            b.op(DrawOp.Text(x, y, "$label:", TextStyle(8.5)))
            // The plate prints larger and bold.
            b.op(
                DrawOp.Text(
                    x + labelWidth, y, value,
                    TextStyle(if (label == docContext.plateLabel) 11.0 else 8.5, bold = label == docContext.plateLabel),
                ),
            )
        }
        // This moves y past all grid rows plus 2 mm of padding. The box height b.y - boxTop
        // therefore covers 2 + 5 + rows × 5 + 2 mm.
        b.advance(rows * 5.0 + 2.0)

        // One bordered box around the whole block.
        b.op(DrawOp.Box(page.marginMm, boxTop, page.contentWidthMm, b.y - boxTop))
        b.advance(3.0)
    }

    // --- Line items ------------------------------------------------------------------

    private fun writeSections(
        b: PageBuilder,
        page: PageSpec,
        docContext: JobSheetContext,
        ctx: TaxInvoiceContext,
        receipt: Receipt,
    ) {
        // Items are grouped by section. The printed order comes from the order list below, not
        // from the order items appear in the receipt.
        val bySection = linkedMapOf<JobSheetSection, MutableList<com.garnevel.core.model.LineItem>>()
        for (item in receipt.items) bySection.getOrPut(sectionOf(item)) { mutableListOf() }.add(item)

        val order = listOf(
            JobSheetSection.Parts to docContext.partsLabel,
            JobSheetSection.Labour to docContext.labourLabel,
            JobSheetSection.Sublet to docContext.subletLabel,
            JobSheetSection.Other to docContext.otherLabel,
        )
        for ((section, heading) in order) {
            val lines = bySection[section].orEmpty()
            // Sections with no items print nothing, not even a heading.
            if (lines.isEmpty()) continue
            // Technician lines are enabled only for the labour section.
            writeSection(b, page, docContext, ctx, heading, lines, section == JobSheetSection.Labour)
        }
    }

    /**
     * Because this when is used as an expression with no else branch, it must cover every
     * ProductAccountingClass. A new class will not compile until it is mapped to a section.
     */
    private fun sectionOf(item: com.garnevel.core.model.LineItem): JobSheetSection =
        when (ProductAccountingClassifier.resolve(item).accountingClass) {
            ProductAccountingClass.ServiceRevenue -> JobSheetSection.Labour
            ProductAccountingClass.Outwork -> JobSheetSection.Sublet
            ProductAccountingClass.PassThrough -> JobSheetSection.Other
            ProductAccountingClass.Merchandise -> JobSheetSection.Parts
        }

    private fun writeSection(
        b: PageBuilder,
        page: PageSpec,
        docContext: JobSheetContext,
        ctx: TaxInvoiceContext,
        heading: String,
        items: List<com.garnevel.core.model.LineItem>,
        showTechnician: Boolean,
    ) {
        // The section starts on a new page unless three rows' height (15 mm) is free, so a heading
        // is not left alone at the bottom of a page.
        if (!b.fits(ROW_HEIGHT_MM * 3)) b.newPage(ctx)
        b.text(heading, page.marginMm, TextStyle(9.5, bold = true))

        // The column header repeats on every page this section spills onto.
        b.beginRepeatingHeader { writeColumnHeader(it, page, docContext) }
        writeColumnHeader(b, page, docContext)

        for ((index, item) in items.withIndex()) {
            val technician = item.serviceProviderName
                ?.takeIf { showTechnician && it.isNotBlank() }
            // A row with a technician needs 10 mm instead of 5 mm. Both lines are checked
            // together, so the technician line never splits from its row across a page break.
            val rowHeight = ROW_HEIGHT_MM + if (technician != null) ROW_HEIGHT_MM else 0.0
            if (!b.fits(rowHeight)) b.newPage(ctx)
            writeRow(b, page, item, index + 1)
            if (technician != null) {
                // The technician line is indented 3 mm into the description column, one row below
                // its item.
                b.op(
                    DrawOp.Text(
                        page.marginMm + page.contentWidthMm * DESCRIPTION_X_WEIGHT + 3.0,
                        b.y,
                        "${docContext.technicianLabel}: $technician",
                        TextStyle(7.5),
                    ),
                )
                b.advance(ROW_HEIGHT_MM)
            }
        }
        b.endRepeatingHeader()

        // The section subtotal is the rounded sum of the items' subTotal values.
        val subTotal = InvoiceMoney.sumRounded(items.map { it.subTotal })
        // The footer needs 6 mm of row plus 1 mm for the rule and gap.
        if (!b.fits(ROW_HEIGHT_MM * 1.2 + 1.0)) b.newPage(ctx)
        val footerY = b.y
        // totalRight is the amount column's left edge. The label is right-aligned in the span from
        // the description column up to it, so it ends just before the figure.
        val totalRight = page.marginMm + page.contentWidthMm * AMOUNT_X_WEIGHT
        b.op(
            DrawOp.Text(
                page.marginMm + page.contentWidthMm * DESCRIPTION_X_WEIGHT, footerY,
                docContext.sectionTotalLabel, TextStyle(8.5, bold = true, align = TextAlign.Right),
                widthMm = totalRight - page.marginMm - page.contentWidthMm * DESCRIPTION_X_WEIGHT,
            ),
        )
        b.op(
            DrawOp.Text(
                totalRight, footerY, InvoiceMoney.format(subTotal),
                TextStyle(8.5, bold = true, align = TextAlign.Right),
                widthMm = page.contentWidthMm - (totalRight - page.marginMm),
            ),
        )
        b.advance(ROW_HEIGHT_MM * 1.2)
        b.rule(page)
        b.advance(1.0)
    }

    /**
     * The header uses the same weights as writeRow, so the headings line up over the values.
     */
    private fun writeColumnHeader(b: PageBuilder, page: PageSpec, docContext: JobSheetContext) {
        val style = TextStyle(8.0, bold = true)
        column(b, page, ROW_NO_X_WEIGHT, DESCRIPTION_X_WEIGHT, docContext.colNo, style, TextAlign.Left)
        column(b, page, DESCRIPTION_X_WEIGHT, QTY_X_WEIGHT, docContext.colDescription, style, TextAlign.Left)
        column(b, page, QTY_X_WEIGHT, UNIT_PRICE_X_WEIGHT, docContext.colQty, style, TextAlign.Right)
        column(b, page, UNIT_PRICE_X_WEIGHT, AMOUNT_X_WEIGHT, docContext.colUnitPrice, style, TextAlign.Right)
        column(b, page, AMOUNT_X_WEIGHT, 1.0, docContext.colAmount, style, TextAlign.Right)
        b.advance(ROW_HEIGHT_MM)
        b.rule(page)
    }

    private fun writeRow(
        b: PageBuilder,
        page: PageSpec,
        item: com.garnevel.core.model.LineItem,
        rowNo: Int,
    ) {
        val style = TextStyle(8.5)
        column(b, page, ROW_NO_X_WEIGHT, DESCRIPTION_X_WEIGHT, rowNo.toString(), style, TextAlign.Left)
        // Code and description are joined with two spaces, and a missing or blank part is dropped.
        // If both are missing, the cell is empty.
        val description = listOfNotNull(
            item.code?.takeIf { it.isNotBlank() },
            item.description?.takeIf { it.isNotBlank() },
        ).joinToString("  ")
        column(b, page, DESCRIPTION_X_WEIGHT, QTY_X_WEIGHT, description, style, TextAlign.Left)
        // stripTrailingZeros turns 2.000 into "2" and 1.50 into "1.5". toPlainString keeps 100 as
        // "100" rather than the "1E+2" that stripping would otherwise show.
        column(b, page, QTY_X_WEIGHT, UNIT_PRICE_X_WEIGHT, item.quantity.stripTrailingZeros().toPlainString(), style, TextAlign.Right)
        column(b, page, UNIT_PRICE_X_WEIGHT, AMOUNT_X_WEIGHT, InvoiceMoney.format(item.unitPrice), style, TextAlign.Right)
        column(b, page, AMOUNT_X_WEIGHT, 1.0, InvoiceMoney.format(item.subTotal), style, TextAlign.Right)
        b.advance(ROW_HEIGHT_MM)
    }

    /**
     * Converts width fractions to millimetres. With contentWidthMm 180, the qty column runs from
     * 108 mm to 126 mm past the margin, an 18 mm width. A toWeight of 1.0 reaches the right edge.
     */
    private fun column(
        b: PageBuilder,
        page: PageSpec,
        fromWeight: Double,
        toWeight: Double,
        value: String,
        style: TextStyle,
        align: TextAlign,
    ) {
        val left = page.marginMm + page.contentWidthMm * fromWeight
        val width = page.contentWidthMm * (toWeight - fromWeight)
        b.op(DrawOp.Text(left, b.y, value, style.copy(align = align), widthMm = width))
    }

    // --- Totals / service due / signatures -------------------------------------------

    private fun writeTotals(
        b: PageBuilder,
        page: PageSpec,
        docContext: JobSheetContext,
        ctx: TaxInvoiceContext,
        receipt: Receipt,
    ) {
        // The subtotal is re-summed rounded from the receipt rows.
        val subtotal = InvoiceMoney.sumRounded(receipt.items.map { it.subTotal })
        // The subtotal row always prints. Discount prints only when positive and is shown negated,
        // and tax prints only when positive.
        val rows = buildList {
            add(docContext.subtotalLabel to subtotal)
            receipt.discount?.takeIf { it.signum() > 0 }?.let {
                add(docContext.discountLabel to it.negate())
            }
            receipt.totalTax.takeIf { it.signum() > 0 }?.let {
                add(docContext.taxLabel to it)
            }
        }

        // Height known before drawing, so keep it whole.
        val blockHeight = ROW_HEIGHT_MM * (rows.size + 1) + 4.0
        // For example, three rows need 5 × 4 + 4 = 24 mm, so the block moves to a new page rather
        // than splitting.
        if (!b.fits(blockHeight)) b.newPage(ctx)

        // Labels take 25% of the content width, starting at 55%. Amounts take the remaining 20% up
        // to the right edge, since amountWidth works out to content × (1 − 0.55 − 0.25).
        val labelWidth = page.contentWidthMm * 0.25
        val labelLeft = page.marginMm + page.contentWidthMm * 0.55
        val amountLeft = labelLeft + labelWidth
        val amountWidth = page.contentWidthMm - (labelLeft - page.marginMm) - labelWidth

        for ((label, amount) in rows) {
            b.op(DrawOp.Text(labelLeft, b.y, label, TextStyle(align = TextAlign.Right), labelWidth))
            b.op(DrawOp.Text(amountLeft, b.y, InvoiceMoney.format(amount), TextStyle(align = TextAlign.Right), amountWidth))
            b.advance(ROW_HEIGHT_MM)
        }
        b.advance(1.0)
        val totalStyle = TextStyle(11.0, bold = true, align = TextAlign.Right)
        b.op(DrawOp.Text(labelLeft, b.y, docContext.totalLabel, totalStyle, labelWidth))
        // The grand total is taken from receipt.totalAfterTax as stored, not computed from the
        // rows above.
        b.op(DrawOp.Text(amountLeft, b.y, InvoiceMoney.format(receipt.totalAfterTax), totalStyle, amountWidth))
        b.advance(8.0)
    }

    private fun writeNextService(
        b: PageBuilder,
        page: PageSpec,
        docContext: JobSheetContext,
        ctx: TaxInvoiceContext,
        serviceDue: List<JobSheetServiceDue>,
    ) {
        // An empty list draws nothing, including the heading.
        if (serviceDue.isEmpty()) return
        // The reserved height covers the heading, one row per item and one spare row.
        val height = ROW_HEIGHT_MM * (serviceDue.size + 2)
        if (!b.fits(height)) b.newPage(ctx)
        b.text(docContext.nextServiceLabel, page.marginMm, TextStyle(9.0, bold = true))
        for (line in serviceDue) {
            b.op(DrawOp.Text(page.marginMm + 3.0, b.y, line.name, TextStyle(8.5)))
            // Notes start at 45% of the content width, beside each name.
            b.op(DrawOp.Text(page.marginMm + page.contentWidthMm * 0.45, b.y, line.note, TextStyle(8.5)))
            b.advance(ROW_HEIGHT_MM)
        }
        b.advance(3.0)
    }

    private fun writeSignatures(
        b: PageBuilder,
        page: PageSpec,
        docContext: JobSheetContext,
        ctx: TaxInvoiceContext,
    ) {
        // 20 mm are reserved, which matches the two 10 mm advances this block makes.
        if (!b.fits(SIGNATURE_BLOCK_MM)) b.newPage(ctx)
        b.advance(10.0)
        // Two signature lines sit side by side, each half the content width less 8 mm so they do
        // not touch. Each label is drawn 1.5 mm below its line.
        val half = page.contentWidthMm / 2.0
        val lineWidth = half - 8.0
        for ((offset, label) in listOf(
            0.0 to docContext.customerSignatureLabel,
            half to docContext.technicianSignatureLabel,
        )) {
            val left = page.marginMm + offset
            b.op(DrawOp.Line(left, b.y, left + lineWidth))
            b.op(DrawOp.Text(left, b.y + 1.5, label, TextStyle(8.0)))
        }
        b.advance(10.0)
    }

    /**
     * Sizes are in millimetres. The X weights are fractions of the content width in ascending
     * order, and each column ends where the next begins.
     */
    private companion object {
        /** Dropped-off / promised / picked-up timestamps, e.g. `05/07 14:32`. */
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm")

        const val LETTERHEAD_HEIGHT_MM = 28.0
        /**
         * The same row height drives both row advances and most of the fits() checks, so changing
         * it rescales spacing and page breaks together.
         */
        const val ROW_HEIGHT_MM = 5.0
        const val SIGNATURE_BLOCK_MM = 20.0

        const val ROW_NO_X_WEIGHT = 0.0
        const val DESCRIPTION_X_WEIGHT = 0.05
        const val QTY_X_WEIGHT = 0.60
        const val UNIT_PRICE_X_WEIGHT = 0.70
        const val AMOUNT_X_WEIGHT = 0.85
    }
}
