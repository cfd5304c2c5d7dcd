/*
 * Builds the layout of an invoice's item table from a page spec and receipt design. `of` picks the
 * enabled slots in a fixed left-to-right order, gives each a share of the content width, and
 * places them end to end from the left margin. Each column carries its slot's alignment and two
 * lambdas: one renders the header from the invoice context, the other renders a cell from a line
 * item, row index and design.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ReceiptDesign
import java.math.BigDecimal

/**
 * The columns of an invoice's item table and how they split the printable width.
 *
 * Optional columns (row number, discount, tax) follow the [ReceiptDesign]. Every
 * column except Description has a fixed share of the content width; Description
 * takes whatever is left, but never less than [MIN_DESCRIPTION_WEIGHT].
 */
class InvoiceColumns(
    private val columns: List<InvoiceColumn>,
) : Iterable<InvoiceColumn> {

    override fun iterator(): Iterator<InvoiceColumn> = columns.iterator()

    val size: Int get() = columns.size

    /**
     * Weight is a fraction of the content width. Description's weight of 0.0 is a placeholder that
     * `of` replaces.
     */
    private enum class Slot(
        val weight: Double,
        val align: TextAlign,
        val title: (TaxInvoiceContext) -> String,
        val value: (LineItem, Int, ReceiptDesign) -> String,
    ) {
        RowNo(0.05, TextAlign.Left,
            title = { it.colNo },
            value = { _, index, _ -> index.toString() },
        ),
        Description(0.0, TextAlign.Left,
            title = { it.colDescription },
            value = { item, _, design -> describe(item, design) },
        ),
        Qty(0.09, TextAlign.Right,
            title = { it.colQty },
            value = { item, _, _ -> quantity(item.quantity) },
        ),
        UnitPrice(0.14, TextAlign.Right,
            title = { it.colUnitPrice },
            value = { item, _, _ -> InvoiceMoney.format(item.unitPrice) },
        ),
        Discount(0.12, TextAlign.Right,
            title = { it.colDiscount },
            value = { item, _, _ -> InvoiceMoney.format(item.discount) },
        ),
        Tax(0.11, TextAlign.Right,
            title = { it.colTax },
            value = { item, _, _ -> InvoiceMoney.format(item.tax) },
        ),
        Amount(0.16, TextAlign.Right,
            title = { it.colAmount },
            value = { item, _, _ -> InvoiceMoney.format(item.subTotal) },
        );

        companion object {
            fun describe(item: LineItem, design: ReceiptDesign): String {
                // A null or blank description prints as an empty cell rather than "null".
                val description = item.description?.takeIf { it.isNotBlank() } ?: ""
                val code = item.code?.takeIf { it.isNotBlank() }
                // The code is shown only when the design asks for it and the item has a non-blank
                // code. The code and description are joined by two spaces.
                return if (design.showItemCode && code != null) "$code  $description" else description
            }

            /**
             * Drops padding zeros: 2.500 prints as "2.5". toPlainString keeps 10 as "10" instead
             * of "1E+1".
             */
            fun quantity(value: BigDecimal): String =
                value.stripTrailingZeros().toPlainString()
        }
    }

    companion object {

        /** Smallest share of the content width given to Description. */
        private const val MIN_DESCRIPTION_WEIGHT = 0.20

        fun of(spec: PageSpec, design: ReceiptDesign): InvoiceColumns {
            val slots = buildList {
                if (design.showRowNumber) add(Slot.RowNo)
                add(Slot.Description)
                add(Slot.Qty)
                add(Slot.UnitPrice)
                if (design.showItemDiscount) add(Slot.Discount)
                if (design.showItemTax) add(Slot.Tax)
                add(Slot.Amount)
            }

            // Example: with every optional column on, the fixed weights are
            // 0.05+0.09+0.14+0.12+0.11+0.16 = 0.67, so Description gets 0.33. With all optional
            // columns off, they sum to 0.39 and Description gets 0.61.
            val fixedWeight = slots.filterNot { it == Slot.Description }.sumOf { it.weight }
            val descriptionWeight = (1.0 - fixedWeight).coerceAtLeast(MIN_DESCRIPTION_WEIGHT)

            // `left` accumulates each width, so every column starts where the previous one ended.
            var left = spec.marginMm
            val columns = slots.map { slot ->
                val share = if (slot == Slot.Description) descriptionWeight else slot.weight
                val width = spec.contentWidthMm * share
                val column = InvoiceColumn(left, width, slot.align, slot.title, slot.value)
                left += width
                column
            }
            return InvoiceColumns(columns)
        }
    }
}
