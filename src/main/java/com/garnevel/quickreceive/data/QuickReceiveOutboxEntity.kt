/*
 * One outbox row: goods receiving id, JSON payload and creation time in milliseconds.
 */
package com.garnevel.quickreceive.data

data class QuickReceiveOutboxEntity(
    val goodsReceivingId: String,
    val payloadJson: String,
    val createdAtMillis: Long,
)
