/*
 * Record of a rejected goods receipt: its payload JSON, supplier, optional error code, message and
 * rejection time in milliseconds.
 */
package com.garnevel.quickreceive.data

data class QuickReceiveRejectedEntity(
    val goodsReceivingId: String,
    val payloadJson: String,
    val supplierName: String,
    val errorCode: String?,
    val error: String,
    val rejectedAtMillis: Long
)
