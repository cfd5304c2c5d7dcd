package com.garnevel.feature.refund

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt

/**
 * A receipt's refund state, derived from its [returns] and returnable quantities: [ReceiptRefund.NONE] when there
 * are no returns; [ReceiptRefund.FULL] when every line's returnable quantity is zero; [ReceiptRefund.PARTIAL]
 * otherwise.
 */
fun refundStatus(receipt: Receipt, returns: List<ReturnedReceipt>): ReceiptRefund {
    if (returns.isEmpty()) return ReceiptRefund.NONE
    // Over-returns clamp to zero, so they still count toward FULL.
    val returnable = RefundCalculator.returnableQuantities(receipt.items, returns)
    // Returns against a receipt with no lines report PARTIAL, since no line can show FULL.
    if (returnable.isEmpty()) return ReceiptRefund.PARTIAL
    return if (returnable.values.all { it.signum() == 0 }) ReceiptRefund.FULL else ReceiptRefund.PARTIAL
}
