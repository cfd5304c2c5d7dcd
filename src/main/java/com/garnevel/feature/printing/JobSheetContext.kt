package com.garnevel.feature.printing

/**
 * Every label and fixed phrase printed on a workshop job sheet.
 */
data class JobSheetContext(
    val title: String = "JOB SHEET",
    val jobNoLabel: String = "Job No",
    val dateLabel: String = "Date",
    val cashierLabel: String = "Served by",
    val customerLabel: String = "Customer",
    val vehicleLabel: String = "Vehicle",
    val plateLabel: String = "Reg No",
    val makeModelLabel: String = "Make / Model",
    val odometerLabel: String = "Odometer",
    val tyreSizeLabel: String = "Tyre size",
    val droppedOffLabel: String = "Received",
    val promisedLabel: String = "Promised",
    val pickedUpLabel: String = "Collected",
    val partsLabel: String = "PARTS",
    val labourLabel: String = "LABOUR",
    val subletLabel: String = "SUBLET / OUTWORK",
    val otherLabel: String = "OTHER",
    val technicianLabel: String = "Technician",
    val colNo: String = "#",
    val colDescription: String = "Description",
    val colQty: String = "Qty",
    val colUnitPrice: String = "Unit Price",
    val colAmount: String = "Amount",
    val sectionTotalLabel: String = "Section total",
    val subtotalLabel: String = "Subtotal",
    val discountLabel: String = "Discount",
    val taxLabel: String = "Tax",
    val totalLabel: String = "TOTAL",
    val nextServiceLabel: String = "Next service due",
    val customerSignatureLabel: String = "Customer signature",
    val technicianSignatureLabel: String = "Technician signature",
    val continuedNote: String = "Continued on the next page",
    val pageOfTemplate: String = "Page {0} of {1}",
) {
    /** Fills the page number and page count into [pageOfTemplate]. */
    fun pageLabel(page: Int, total: Int): String =
        pageOfTemplate.replace("{0}", page.toString()).replace("{1}", total.toString())

    /** The page continuation strings as a [TaxInvoiceContext]. */
    internal fun asPageContext(): TaxInvoiceContext = TaxInvoiceContext(
        continuedNote = continuedNote,
        pageOfTemplate = pageOfTemplate,
    )
}
