package com.garnevel.feature.printing

/**
 * Label data for printing non-fiscal quotes.
 *
 * A null/blank optional line is omitted.
 *
 * @param title          heading, e.g. "QUOTATION"
 * @param nonFiscalNote  disclaimer, e.g. "Non-Fiscal Document"
 * @param referenceLine  reference block, e.g. "Ref: #Q-40"
 * @param vehicleLine    plate line per {@link QuoteLineComposer#vehicleLine}; null/blank omitted
 * @param vehicleDetailLine optional vehicle make/model + front/rear reference
 *                       from {@link QuoteLineComposer#vehicleDetailLine}; null/blank omitted
 * @param odometerLine   optional odometer line
 * @param preparedByLine optional quote preparer line
 * @param estimatedTotalLabel label for the estimate TOTAL, e.g. "ESTIMATED TOTAL:"
 * @param validityNote   validity line, e.g. "Valid for 7 days"
 * @param contactLine    optional contact block (tel " - " store name);
 *                       null/blank omitted. Built by {@link QuoteLineComposer#contactLine}.
 */
data class QuoteContext(
    val title: String = "",
    val nonFiscalNote: String = "",
    val referenceLine: String = "",
    val vehicleLine: String? = null,
    val vehicleDetailLine: String? = null,
    val odometerLine: String? = null,
    val preparedByLine: String? = null,
    val estimatedTotalLabel: String = "ESTIMATED TOTAL:",
    val validityNote: String = "",
    val contactLine: String? = null,
)
