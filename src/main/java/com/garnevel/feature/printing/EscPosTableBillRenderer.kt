package com.garnevel.feature.printing

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PaperSize

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Renders the bill for an open table as ESC/POS bytes: one line per line item, optionally
 * grouped by plate, followed by the total and footer.
 */
class EscPosTableBillRenderer(
    /**
     * Zone used to display the print time. The instant is kept; only the clock reading is
     * re-expressed. `null` keeps the caller's offset.
     */
    private val zone: () -> ZoneId? = { null },
) {

    private companion object {
        const val SHARED = 0
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    }

    /**
     * Render the table bill.
     *
     * - [takeawayNo] non-null → a take-away order: it's labelled with [TableBillLabels.takeaway]
     *   and shows the large order number instead of a table.
     * - [plateHeaders] false → one plain list with no per-plate split. True → lines grouped by
     *   plate, with a subtotal after each group when there is more than one.
     */
    fun render(
        storeName: String,
        tableNo: String,
        server: String?,
        printedAt: OffsetDateTime,
        lines: List<LineItem>,
        currencySymbol: String,
        paperSize: PaperSize = PaperSize.Thermal57,
        labels: TableBillLabels = TableBillLabels(),
        takeawayNo: String? = null,
        plateHeaders: Boolean = true,
    ): ByteArray {
        val cols = EscPos.columnsFor(paperSize)
        val b = EscPos.Buffer()

        b.beginDocument()
        writeHeader(b, storeName, tableNo, server, printedAt, cols, labels, takeawayNo)
        writeItems(b, lines, cols, labels, plateHeaders)
        writeTotal(b, lines, currencySymbol, cols, labels)

        b.write(EscPos.ALIGN_CENTER)
        writeWrapped(b, labels.payAtCounter, cols)
        b.write(EscPos.ALIGN_LEFT)

        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.LINE_FEED)
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }

    private fun writeHeader(
        b: EscPos.Buffer,
        storeName: String,
        tableNo: String,
        server: String?,
        printedAt: OffsetDateTime,
        cols: Int,
        labels: TableBillLabels,
        takeawayNo: String?,
    ) {
        b.write(EscPos.ALIGN_CENTER)
        // Expand the name only when it fits at double width; otherwise print it at normal size,
        // cut to the paper width.
        val doubled = storeName.length <= cols / 2
        if (doubled) b.write(EscPos.DOUBLE_ON)
        b.line(storeName.take(if (doubled) cols / 2 else cols))
        if (doubled) b.write(EscPos.NORMAL_SIZE)
        b.write(EscPos.ALIGN_LEFT)

        b.line(EscPos.dashLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line(labels.bill)
        b.write(EscPos.BOLD_OFF)

        // The server line is printed for both dine-in and take-away.
        val serverText = server?.trim()?.takeIf { it.isNotEmpty() }?.let { "${labels.server}: $it" }

        val orderNo = takeawayNo?.trim()?.takeIf { it.isNotEmpty() }
        if (orderNo != null) {
            // Take-away: a large banner with the order number instead of the table.
            b.write(EscPos.ALIGN_CENTER)
            b.write(EscPos.DOUBLE_ON)
            b.write(EscPos.BOLD_ON)
            b.line(labels.takeaway)
            b.line("${labels.order} $orderNo")
            b.write(EscPos.NORMAL_SIZE)
            b.write(EscPos.BOLD_OFF)
            b.write(EscPos.ALIGN_LEFT)
            serverText?.let { writeWrapped(b, it, cols) }
        } else {
            // Pack the server onto the table row only when it fits whole on one line; otherwise
            // it gets its own full-width lines below instead of being clipped.
            val tableText = "${labels.table} $tableNo"
            val packed = serverText != null && tableText.length + 1 + serverText.length <= cols
            if (packed) b.line(EscPos.formatTwoColumns(tableText, serverText, cols))
            else {
                writeWrapped(b, tableText, cols)
                serverText?.let { writeWrapped(b, it, cols) }
            }
        }
        val displayAt = zone()?.let { printedAt.atZoneSameInstant(it).toOffsetDateTime() } ?: printedAt
        b.line(displayAt.format(DATE_TIME))
        b.line(EscPos.dashLine(cols))
    }

    /**
     * All item lines, whichever split was asked for.
     *
     * Ungrouped: one straight list, no plate headers. The per-plate subtotals are only emitted
     * when there is more than one plate.
     */
    private fun writeItems(
        b: EscPos.Buffer,
        lines: List<LineItem>,
        cols: Int,
        labels: TableBillLabels,
        plateHeaders: Boolean,
    ) {
        if (!plateHeaders) {
            for (line in lines) writeLineItem(b, line, cols)
            return
        }

        val plates = groupByPlate(lines)
        val multiPlate = plates.size > 1
        for ((plate, inGroup) in plates) {
            b.write(EscPos.BOLD_ON)
            b.line(if (plate == SHARED) labels.shared else "${labels.plate} $plate")
            b.write(EscPos.BOLD_OFF)
            for (line in inGroup) writeLineItem(b, line, cols)
            if (multiPlate) {
                val sub = inGroup.fold(BigDecimal.ZERO) { acc, l -> acc + l.subTotalAfterTax }
                b.line(EscPos.formatTwoColumns("", "----- ${EscPos.formatMoney(sub)}", cols))
            }
        }
    }

    /**
     * One item line, followed by its add-ons and notes.
     */
    private fun writeLineItem(b: EscPos.Buffer, line: LineItem, cols: Int) {
        val portion = line.portionLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
        val title = "${qty(line.quantity)}x ${line.description ?: ""}$portion"
        b.line(EscPos.formatTwoColumns(title, EscPos.formatMoney(line.subTotalAfterTax), cols))
        // Add-ons, each on its own indented line.
        for (addOn in line.addOnItems) {
            val name = addOn.description?.trim().orEmpty().ifEmpty { "Add-on" }
            val multiple = if (addOn.quantity > BigDecimal.ONE) "${qty(addOn.quantity)}x " else ""
            b.line(EscPos.formatTwoColumns("  + $multiple$name", EscPos.formatMoney(addOn.subTotalBeforeDiscount), cols))
        }
        line.notes?.let { writeWrapped(b, it, cols, prefix = "  >> ") }
    }

    /**
     * The bill total: the sum of every line's after-tax subtotal, followed by the footer.
     */
    private fun writeTotal(
        b: EscPos.Buffer,
        lines: List<LineItem>,
        currencySymbol: String,
        cols: Int,
        labels: TableBillLabels,
    ) {
        val total = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.subTotalAfterTax }
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line(EscPos.formatTwoColumns(labels.subtotal, printable(currencySymbol) + EscPos.formatMoney(total), cols))
        b.write(EscPos.BOLD_OFF)
        writeWrapped(b, labels.footer, cols)
        b.line(EscPos.dashLine(cols))
    }

    /**
     * Lines grouped by `guest_no`, ordered by plate number. Lines without a plate (null or 0)
     * form the shared group, which comes last.
     */
    private fun groupByPlate(lines: List<LineItem>): Map<Int, List<LineItem>> {
        val grouped = linkedMapOf<Int, MutableList<LineItem>>()
        for (line in lines) {
            val key = line.guestNo?.takeIf { it > 0 } ?: SHARED
            grouped.getOrPut(key) { mutableListOf() }.add(line)
        }
        return grouped.toSortedMap(compareBy { if (it == SHARED) Int.MAX_VALUE else it })
    }

    /**
     * Emits [text] word-wrapped to the paper width. [prefix] is printed on the FIRST line and
     * continuation lines are indented by the same width, so long values wrap cleanly instead of
     * being clipped by the printer.
     */
    private fun writeWrapped(b: EscPos.Buffer, text: String, cols: Int, prefix: String = "") {
        val value = text.trim()
        if (value.isEmpty()) return
        val indent = " ".repeat(prefix.length)
        EscPos.wrap(value, cols - prefix.length).forEachIndexed { index, line ->
            b.line(if (index == 0) prefix + line else indent + line)
        }
    }

    /**
     * Drops the currency symbol when it contains characters outside ASCII and Thai, which the
     * printer code page can't represent.
     */
    private fun printable(symbol: String): String = if (symbol.all { it.code < 0x80 || it.code in 0x0E01..0x0E5B }) symbol else ""

    /** Quantity without trailing zeros — "2", "0.5". */
    private fun qty(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()
}
