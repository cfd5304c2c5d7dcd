package com.garnevel.feature.printing

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import java.math.BigDecimal

// Renders receipts into ESC/POS bytes.
object EscPosReceiptRenderer {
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
            tier = receipt.membershipTierAtSale,
            earned = receipt.loyaltyPointsEarned,
            redeemed = receipt.loyaltyPointsRedeemed,
            balance = receipt.loyaltyPointsBalanceAtSale,
            registeredSale = receipt.customerId != EMPTY_UUID,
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
}
