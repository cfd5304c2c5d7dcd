package com.garnevel.feature.printing

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ReceiptDesign

/** One table column on the tax invoice: its x position and width in millimetres, alignment, title and cell formatter. */
class InvoiceColumn(
    val xMm: Double,
    val widthMm: Double,
    val align: TextAlign,
    val title: (TaxInvoiceContext) -> String,
    /** Formats one line's cell, given the row's ordinal and the design. */
    val value: (LineItem, ordinal: Int, design: ReceiptDesign) -> String,
)
