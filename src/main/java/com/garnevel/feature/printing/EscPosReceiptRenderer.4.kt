package com.garnevel.feature.printing

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import com.garnevel.core.model.Ticket
import java.math.BigDecimal
import java.time.format.DateTimeFormatter

class EscPosReceiptRenderer {

    fun renderTicketReceipt(
        ticket: Ticket,
        till: SalesTill?,
        device: PosDevice,
        store: Store,
        design: ReceiptDesign,
        tableNo: String?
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
                DeliveryOptions.TakeOut, DeliveryOptions.PickUp -> buffer.line(s.takeAway)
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
            val qty = "-${qtyG29(item.returnedQuantity)}"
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

    companion object {
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
}
