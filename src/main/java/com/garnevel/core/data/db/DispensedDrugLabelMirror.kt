/*
 * Row value: a dispensed label's JSON plus ticket, line item, printCount and drained.
 */
package com.garnevel.core.data.db

data class DispensedDrugLabelMirror(
    val dispensedDrugLabelId: String,
    val ticketId: String,
    val lineItemId: String,
    val json: String,
    val printCount: Long,
    val drained: Long,
)
