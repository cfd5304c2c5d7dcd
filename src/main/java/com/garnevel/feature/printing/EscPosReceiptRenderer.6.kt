package com.garnevel.feature.printing

import com.garnevel.core.model.Address
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.MakingChargeMode
import com.garnevel.core.model.Payment
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import com.garnevel.core.model.Ticket

import java.math.BigDecimal
import java.math.RoundingMode

class EscPosReceiptRenderer(
    /**
     * Supplies the account number passed to [ReceiptMyInvoisQrUrlBuilder.urlFor].
     * Read each time a QR is rendered.
     */
    private val accountNo: () -> String,
) {
    /** QR error-correction levels, with the byte value sent to the printer. */
    private enum class QrErrorCorrection(val level: Int) {
        L(48),
        M(49),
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
            b.line(EscPos.formatTwoColumns(s.jwGross, "${jw.grossWeightGrams.gramsG3()} g", cols))
            b.line(EscPos.formatTwoColumns(s.jwStone, "${jw.stoneWeightGrams.gramsG3()} g", cols))
        }
        b.line(EscPos.formatTwoColumns(s.jwNet, "${jw.metalWeightGrams.gramsG3()} g", cols))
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
                "${EscPos.formatMoney(jw.makingChargeRatePerGram)} x ${jw.metalWeightGrams.gramsG3()} = "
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
    private fun BigDecimal.gramsG3(): String = EscPos.formatGrouped(this, 3)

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
            .sortedBy { it.first }
        if (breakdown.isEmpty()) return
        b.write(EscPos.LINE_FEED)
        b.line(EscPos.dashLine(cols))
        b.write(EscPos.BOLD_ON)
        b.line("Tax Breakdown:")
        breakdown.forEach { (rate, taxAmount) ->
            val rateText = "  ${qtyG29(rate)}%:"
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
        till: SalesTill,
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

}
