/*
 * Builds the UI rows for counting a consignment settlement and sums those rows into totals.
 * toCountLines maps each settlement line, passing along the settlement's vendor share and whether
 * its status is anything other than "Open". countTotals then folds the resulting rows into rounded
 * money totals.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentOpenSettlement
import com.garnevel.core.stockops.ConsignmentSettlementLineDto
import java.math.BigDecimal
import java.math.RoundingMode

/** Tổng lấy từ chính các dòng kiểm đếm. */
internal fun List<ConsignmentCountLineUi>.countTotals(): ConsignmentCountTotals {
    // Sold value is each row's posSoldQuantity times unitPrice; payable is summed from each row's
    // own payableAmount.
    var sold = java.math.BigDecimal.ZERO
    var payable = java.math.BigDecimal.ZERO
    var varianceQuantity = java.math.BigDecimal.ZERO
    var varianceAmount = java.math.BigDecimal.ZERO
    forEach { line ->
        sold += line.posSoldQuantity * line.unitPrice
        payable += line.payableAmount
        val variance = line.varianceQuantity
        // Rows with a null or zero variance are skipped. The absolute value makes shortages and
        // surpluses both add up: variances of -2 and +3 at unit price 10 give quantity 5 and
        // amount 50.
        if (variance != null && variance.signum() != 0) {
            val quantity = variance.abs()
            varianceQuantity += quantity
            varianceAmount += quantity * line.unitPrice
        }
    }
    // Only the money sums are rounded, to 2 places with HALF_UP, after all rows are added;
    // varianceQuantity keeps its full scale.
    return ConsignmentCountTotals(
        sold.setScale(2, RoundingMode.HALF_UP),
        payable.setScale(2, RoundingMode.HALF_UP),
        varianceQuantity,
        varianceAmount.setScale(2, RoundingMode.HALF_UP)
    )
}

internal fun ConsignmentOpenSettlement.toCountLines(): List<ConsignmentCountLineUi> {
    // The comparison ignores case, so "open" or "OPEN" also counts as open.
    val closed = !status.equals("Open", ignoreCase = true)
    return lines.map { line -> line.toCountLine(vendorSharePercent, closed) }
}

/** Số lượng null hoặc âm được đưa về 0; dòng coi như đã đếm khi phiếu đã đóng hoặc đã có số đếm. */
private fun ConsignmentSettlementLineDto.toCountLine(
    vendorSharePercent: BigDecimal,
    alreadyClosed: Boolean
): ConsignmentCountLineUi {
    // The returned quantity only has null replaced by zero. The four count fields below also have
    // negatives raised to zero by max, so -1 becomes 0.
    val returned = returnedQuantity ?: java.math.BigDecimal.ZERO
    return ConsignmentCountLineUi(
        productId = productId,
        productCode = productCode,
        productName = productName,
        deliveredQuantity = deliveredQuantity,
        returnedQuantity = returned,
        expectedRemainingQuantity = expectedRemainingQuantity,
        posSoldQuantity = posSoldQuantity,
        unitPrice = unitPriceSnapshot,
        vendorSharePercent = vendorSharePercent,
        countedBack = (closingCountQuantity ?: java.math.BigDecimal.ZERO).max(java.math.BigDecimal.ZERO),
        collected = (collectedQuantity ?: java.math.BigDecimal.ZERO).max(java.math.BigDecimal.ZERO),
        waste = (wasteQuantity ?: java.math.BigDecimal.ZERO).max(java.math.BigDecimal.ZERO),
        ownUse = (ownUseQuantity ?: java.math.BigDecimal.ZERO).max(java.math.BigDecimal.ZERO),
        counted = alreadyClosed || closingCountQuantity != null,
        isUndelivered = isUndelivered,
        isUndeliveredAccepted = isUndeliveredAccepted
    )
}
