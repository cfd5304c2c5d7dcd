/*
 * Retries sending a connected receipt by its operation id, reports the outcome through
 * onStatusChange, then calls onRefresh.
 */
package com.garnevel.quickreceive

import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer

internal suspend fun connectedReceiptRetry(
    container: AppContainer,
    receipt: ConnectedReceiptEntity,
    onRefresh: () -> Unit,
    onStatusChange: (String) -> Unit,
    refreshedText: String,
    waitingSyncText: String,
    queueFailedText: String,
) {
    runCatching { container.retryConnectedReceiptWithoutRegistration(receipt.operationId) }
        .onSuccess {
            // Only the exact result "Synced" shows refreshedText; any other result shows
            // waitingSyncText.
            onStatusChange(if (it == "Synced") refreshedText else waitingSyncText)
        }
        .onFailure { error -> onStatusChange(error.message ?: queueFailedText) }
    // Runs after both success and failure, because runCatching catches any error that is thrown.
    onRefresh()
}
