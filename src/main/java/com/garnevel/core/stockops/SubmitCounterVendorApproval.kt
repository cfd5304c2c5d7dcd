/*
 * Builds an accept request for a counter session from Compose state, calls the client, and runs
 * onAccepted only after it returns; any exception other than cancellation sets failed, and saving
 * is cleared on every exit.
 */
package com.garnevel.core.stockops

import androidx.compose.runtime.MutableState

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun submitCounterVendorApproval(
    client: StockOpsApiClient,
    sessionId: UUID,
    share: BigDecimal?,
    onAccepted: () -> Unit,
    selected: MutableState<UUID?>,
    name: MutableState<String>,
    cadence: MutableState<String>,
    failed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        val supplierId = selected.value
        // A new vendor name is only sent when no existing vendor is selected
        val createNewVendorName = name.value.takeIf { selected.value == null }
        // A null share makes requireNotNull throw before the request is sent, and the Exception
        // handler turns that into failed = true.
        client.acceptCounterVendor(
            sessionId = sessionId,
            supplierId = supplierId,
            newSupplierName = createNewVendorName,
            shopKeepsPercent = requireNotNull(share),
            settlementCadence = cadence.value,
        )
        onAccepted()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed.value = true
    } finally {
        saving.value = false
    }
}
