package com.garnevel.feature.printing

import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store
import com.garnevel.core.model.TillClosurePassThroughSummary
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.companyRegistrationNo
import java.math.BigDecimal

/**
 * fallbackCulture picks the drawer-activity strings when the design has no default language.
 */
class EscPosReceiptRenderer(private val fallbackCulture: String) {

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
            if (passThrough.size <= 15) {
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

}
