package com.garnevel.feature.printing

import com.garnevel.core.model.CashDenomination
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.KitchenOrderPriority
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store
import com.garnevel.core.model.TillClosurePassThroughSummary
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class EscPosReceiptRenderer(
    /** Tenant zone for displayed times; `null` ⇒ as-stored. */
    private val zone: () -> ZoneId? = { null },
) {

    private companion object {
        /** Display format with seconds. */
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Display format — time only, second precision (receipts). */
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

        /** Display format — clock date (non-Thai receipts). */
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }

    /** Double-height quantity prefix + item name (wraps), then modifiers and item notes. */
    private fun writeChitItems(b: EscPos.Buffer, order: KitchenOrder, cols: Int) {
        b.write(EscPos.DOUBLE_HEIGHT_ON)
        for (item in order.items) {
            for (line in hanging("${item.quantity.qtyG29()}x ", item.productName, cols)) {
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
    private enum class QrErrorCorrection(val level: Int) { L(48), M(49) }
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
        val timePart = time.inTenantZone().format(TIME)
        return "$datePart $timePart"
    }

    /** Converts to wall-clock time in the tenant zone for display; unchanged when no zone is set. */
    private fun OffsetDateTime.inTenantZone(): OffsetDateTime =
        zone()?.let { atZoneSameInstant(it).toOffsetDateTime() } ?: this

    // 2.500 prints as "2.5", and 10.00 prints as "10". `toPlainString` avoids the "1E+1" form that
    // stripped values can take.
    private fun BigDecimal.qtyG29(): String = stripTrailingZeros().toPlainString()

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
        return time.inTenantZone().format(DATE_TIME)
    }

}
