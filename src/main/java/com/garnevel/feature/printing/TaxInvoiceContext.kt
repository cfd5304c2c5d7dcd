package com.garnevel.feature.printing

/**
 * Localised labels for the tax invoice renderer.
 */
data class TaxInvoiceContext(
    val title: String = "TAX INVOICE",
    val invoiceNoLabel: String = "Invoice No",
    val dateLabel: String = "Date",
    val cashierLabel: String = "Served by",
    val billedToLabel: String = "Billed to",
    val tinLabel: String = "TIN",
    val sstLabel: String = "SST Reg No",
    val companyRegLabel: String = "Reg No",
    val colNo: String = "#",
    val colDescription: String = "Description",
    val colQty: String = "Qty",
    val colUnitPrice: String = "Unit Price",
    val colDiscount: String = "Discount",
    val colTax: String = "Tax",
    val colAmount: String = "Amount",
    val subtotalLabel: String = "Subtotal",
    val discountLabel: String = "Discount",
    val taxLabel: String = "Tax",
    val totalLabel: String = "TOTAL",
    val continuedNote: String = "Continued on the next page",
    val qrCaption: String? = null,
    val pageOfTemplate: String = "Page {0} of {1}",
) {
    // Fills "{0}" with the page number and "{1}" with the page count.
    fun pageLabel(page: Int, total: Int): String = pageOfTemplate
        .replace("{0}", page.toString())
        .replace("{1}", total.toString())
}
