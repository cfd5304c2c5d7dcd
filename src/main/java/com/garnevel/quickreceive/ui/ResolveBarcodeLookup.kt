/*
 * Turns one barcode into the next receive step by trying outcomes in a fixed order and returning
 * at the first that applies. It first asks the stock audit for a receivable product, then for a
 * retired-item reason. Next it searches the selected vendor's products, then offers the
 * new-product sheet, and finally posts a no-product status. Every outcome is written to the view
 * model's shared state. Any exception other than cancellation ends in one failure status.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.quickreceive.R
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/** Resolve a barcode to a scanned product, a retired-item miss, matching search results, the new-product sheet or a no-product status. */
internal suspend fun resolveBarcodeLookup(
    client: StockOpsApiClient,
    barcode: String,
    storeId: UUID,
    model: QuickReceiveViewModel,
    fromScanner: Boolean,
) {
        val mutableState = model._state
        try {
            // Exceptions from here on, including from the state updates, are caught by the handler
            // at the end.
            val result = client.scanStockAudit(barcode, storeId)
            val pending = result.toPendingReceiveProduct(barcode)
            if (pending != null) {
                mutableState.update { it.withScannedProduct(pending, barcode).copy(isResolvingBarcode = false) }
                // Only this branch saves the draft, after the scanned product is already in the
                // state.
                model.persistDraft()
                return
            }
            val retiredReason = result.retiredReason
            if (retiredReason != null) {
                mutableState.update {
                    it.withRetiredScanMiss(
                        barcode = barcode,
                        productName = result.productName,
                        reason = retiredReason,
                    )
                }
                return
            }
            // This can be null when no vendor is selected; the search receives it unchanged.
            val supplierId = mutableState.value.selectedVendor?.supplierId
            // Codes shorter than two characters are not searched; a failed search counts as no matches.
            val localVendorMatches =
                if (barcode.length < 2) {
                    emptyList()
                } else {
                    runCatching { client.searchReceivableProducts(barcode, supplierId) }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrDefault(emptyList())
                }
            // For example, if "ab12" matches two vendor products, the search opens pre-filled with
            // "ab12" and those two results.
            if (localVendorMatches.isNotEmpty()) {
                mutableState.update {
                    it.copy(isResolvingBarcode = false)
                        .withProductSearchOpened(barcode)
                        .withProductSearchResults(barcode, localVendorMatches)
                }
                return
            }
            // Outside a consignment visit the code opens the new-product sheet, the server's
            // error as its reason.
            if (!mutableState.value.isConsignment) {
                model.openNewProductSheet(barcode, result.error)
                return
            }
            mutableState.update {
                // A null or blank server error falls back to the no-product message that names the
                // barcode.
                it.copy(
                    manualBarcode = "",
                    status = result.error?.takeIf(String::isNotBlank)?.let { error -> QuickReceiveStatus.error(error) }
                        ?: QuickReceiveStatus.error(R.string.receive_status_no_product, barcode),
                    isResolvingBarcode = false,
                    newVendorItemOffer = if (it.canCreateVendorItem) barcode else null,
                    newVendorItemOfferIsCode = fromScanner ||
                        NewVendorItemEntry.looksLikeTypedCode(barcode),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the lookup is not shown as a lookup failure.
            throw e
        } catch (e: Exception) {
            mutableState.update {
                it.copy(
                    status = model.statusOrFallback(e.message, R.string.receive_status_lookup_failed),
                    isResolvingBarcode = false,
                    newVendorItemOffer = null,
                )
            }
        }
}
