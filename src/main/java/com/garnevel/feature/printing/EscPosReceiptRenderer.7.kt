package com.garnevel.feature.printing

import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GiftCollectionStatus
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.KitchenOrderPriority
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.consolidateReceiptLines
import java.math.BigDecimal
import java.util.UUID

class EscPosReceiptRenderer(
    /** Word used to label guest groups, passed through [PrintStrings.groupLabel]. */
    private val guestGroupLabel: String = "Guest",
    /** Base URL of the feedback page. Blank = no feedback QR is printed. */
    private val feedbackBaseUrl: String = "",
) {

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
            val name = "  " + if (item.quantity > BigDecimal.ONE) "$label x${qtyG29(item.quantity)}" else label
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
                "${qtyG29(item.quantity)}x $name",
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
            b.line("  ${qtyG29(item.quantity)} x ${EscPos.formatMoney(item.unitPrice)}")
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

}
