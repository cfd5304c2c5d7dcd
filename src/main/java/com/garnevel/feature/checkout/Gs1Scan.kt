package com.garnevel.feature.checkout

import java.time.LocalDate

/** Fields decoded from a GS1 2D DataMatrix scan. [expiryDate]/[batchNo] correspond to (17)/(10). */
data class Gs1Scan(
    val gtin: String? = null,
    val batchNo: String? = null,
    val expiryDate: LocalDate? = null,
    val serialNo: String? = null,
) {
    /**
     * True when nothing was decoded, which includes blank or unparseable input.
     */
    val isEmpty: Boolean get() = gtin == null && batchNo == null && expiryDate == null && serialNo == null
}
