/*
 * Builds the complete ESC/POS byte stream for a printed quote. It writes the store header, a
 * centred title, reference and optional vehicle lines, and an item table. Then come the totals,
 * closing notes, feeds and a paper cut. Header, date and item formatting are borrowed from the
 * receipt renderer. Print modes are toggled around each block in a single buffer, so reordering
 * lines changes how later lines look.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.AdditionalCharge
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store
import com.garnevel.core.model.Ticket

import java.math.BigDecimal

internal class EscPosQuoteRenderer(
    private val receiptRenderer: EscPosReceiptRenderer = EscPosReceiptRenderer(),
) {

    fun renderQuote(
        ticket: Ticket,
        store: Store,
        design: ReceiptDesign,
        quote: QuoteContext,
    ): ByteArray {
        // The column count comes from the design's paper size, and every separator and two-column
        // line below is laid out to it.
        val columns = EscPos.columnsFor(design.size)
        val output = EscPos.Buffer().apply {
            beginDocument()

            // The receipt renderer writes the store header straight into this same buffer, so it
            // appears before the separator.
            receiptRenderer.writeStoreHeaderFor(this, design, store)
            line(EscPos.dashLine(columns))

            write(EscPos.ALIGN_CENTER)
            write(EscPos.BOLD_ON)
            write(EscPos.DOUBLE_ON)
            line(quote.title)
            // Size and bold are reset before the note, but alignment stays centred until the
            // left-align further down.
            write(EscPos.NORMAL_SIZE)
            write(EscPos.BOLD_OFF)
            if (quote.nonFiscalNote.isNotEmpty()) line(quote.nonFiscalNote)

            write(EscPos.ALIGN_LEFT)
            line(EscPos.dashLine(columns))
            write(EscPos.NORMAL_SIZE)
            if (quote.referenceLine.isNotEmpty()) line(quote.referenceLine)
            line(
                EscPos.formatTwoColumns(
                    "Date:",
                    receiptRenderer.formatDateFor(ticket.date, design),
                    columns,
                ),
            )
            // Each optional line is skipped when it is null or empty, so no blank rows are
            // printed.
            quote.vehicleLine?.takeIf { it.isNotEmpty() }?.let { line(it) }
            quote.vehicleDetailLine?.takeIf { it.isNotEmpty() }?.let { line(it) }
            quote.odometerLine?.takeIf { it.isNotEmpty() }?.let { line(it) }
            quote.preparedByLine?.takeIf { it.isNotEmpty() }?.let { line(it) }

            line(EscPos.equalLine(columns))
            write(EscPos.BOLD_ON)
            line(receiptRenderer.itemHeaderFor(columns, design))
            write(EscPos.BOLD_OFF)
            line(EscPos.dashLine(columns))

            // Items are numbered from 1 in list order, so the third item prints with sequence 3.
            var sequence = 0
            ticket.items.forEach { item ->
                sequence += 1
                receiptRenderer.writeLineItemFor(this, item, sequence, columns, design)
            }

            line(EscPos.dashLine(columns))
            write(EscPos.BOLD_ON)
            line(EscPos.formatTwoColumns("Subtotal:", EscPos.formatMoney(ticket.itemsSubtotal), columns))
            // The discount is printed only when it is present and above zero, with a leading minus
            // sign.
            ticket.discount?.takeIf { it > BigDecimal.ZERO }?.let { discount ->
                line(EscPos.formatTwoColumns("Discount:", "-${EscPos.formatMoney(discount)}", columns))
            }
            // Each charge line shows amount plus tax, for example 10.00 and 0.80 print as 10.80.
            if (design.showAdditionalCharges && ticket.totalAdditionalCharges > BigDecimal.ZERO) {
                ticket.additionalCharges.forEach { charge ->
                    line(
                        EscPos.formatTwoColumns(
                            "  ${charge.itemDescription}:",
                            EscPos.formatMoney(charge.amount + charge.tax),
                            columns,
                        ),
                    )
                }
            }
            if (ticket.itemsTax > BigDecimal.ZERO) {
                line(EscPos.formatTwoColumns("Tax:", EscPos.formatMoney(ticket.itemsTax), columns))
            }
            write(EscPos.BOLD_OFF)

            line(EscPos.equalLine(columns))
            write(EscPos.BOLD_ON)
            write(EscPos.DOUBLE_ON)
            write(EscPos.ALIGN_CENTER)
            // The estimated total is printed at double size from the ticket's after-tax total.
            line(EscPos.formatTwoColumns(quote.estimatedTotalLabel, EscPos.formatMoney(ticket.totalAfterTax), columns))
            write(EscPos.NORMAL_SIZE)
            write(EscPos.BOLD_OFF)
            line(EscPos.equalLine(columns))

            write(EscPos.ALIGN_LEFT)
            if (quote.validityNote.isNotEmpty()) line(quote.validityNote)
            // The contact line is centred, and left alignment is restored afterwards for anything
            // written later.
            quote.contactLine?.takeIf { it.isNotEmpty() }?.let {
                write(EscPos.ALIGN_CENTER)
                line(it)
                write(EscPos.ALIGN_LEFT)
            }

            // Three line feeds advance the paper before the cut command.
            write(EscPos.LINE_FEED)
            write(EscPos.LINE_FEED)
            write(EscPos.LINE_FEED)
            write(EscPos.PAPER_CUT)
        }
        return output.toByteArray()
    }
}
