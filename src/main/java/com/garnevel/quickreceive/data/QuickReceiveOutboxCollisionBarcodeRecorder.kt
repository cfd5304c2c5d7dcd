/*
 * Wraps a suspend sender so that every request still goes through and its result is returned
 * unchanged. After each send, the result's collision barcode is copied into the shared
 * `collisionBarcode` cell, but only for the bound request.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult
import kotlin.jvm.internal.Ref

/**
 * Sender wrapper for `QuickReceiveOutbox.reconcileConnectedOnlineDetailed`: records the collision barcode
 * returned for the request being reconciled.
 */
internal class QuickReceiveOutboxCollisionBarcodeRecorder(
    private val sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    private val request: ConnectedReceiptSubmitRequest,
    private val collisionBarcode: Ref.ObjectRef<String?>,
) {
    suspend operator fun invoke(sent: ConnectedReceiptSubmitRequest): ConnectedReceiptSubmitResult {
        val result = sender(sent)
        // Matching is by `operationId`, so sends for other operations leave the cell alone. A
        // later matching send overwrites the value, even with null.
        if (sent.operationId == request.operationId) {
            collisionBarcode.element = result.collisionBarcode
        }
        return result
    }
}
