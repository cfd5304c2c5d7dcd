package com.garnevel.quickreceive.ui

import androidx.compose.ui.text.input.TextFieldValue
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickReceiveViewModel(private val container: AppContainer, private val credentials: DeviceCredentials?) {
    private companion object

    private val _state = MutableStateFlow(
        QuickReceiveUiState(defaultStoreId = credentials?.storeId?.toString().orEmpty(), textInput = TextFieldValue(""))
    )
    val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

    private fun resolveBarcode(value: String, fromScanner: Boolean) {
        // Whitespace-only input is reported the same as an empty barcode.
        val barcode = value.trim()
        if (barcode.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_barcode)) }
            return
        }

        val client = container.stockOps.apiClient()
        // Provisioning is re-read on every lookup; the constructor credentials only seed
        // defaultStoreId, which is "" when they are null.
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        if (client == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return
        }

        // isLoading is set before the launch, and each outcome below (found, not found, thrown)
        // clears it again.
        _state.update {
            it.copy(status = QuickReceiveStatus.info(R.string.receive_status_looking_up, barcode), isLoading = true)
        }

        container.stockOps.scope.launch {
            runCatching { client.getProductByBarcode(barcode, storeId) }
                .onSuccess { result ->
                    if (result.success) {
                        _state.update {
                            // Scanned codes are stored as read; typed codes go through
                            // normaliseBarcode. QuickProductUi below keeps the trimmed,
                            // un-normalised value.
                            val item = it.newItem.copy(barcode = if (fromScanner) barcode else normaliseBarcode(barcode))
                            // A null or empty name or unit falls back to "Product" or "each";
                            // isExactMatch only changes the status label.
                            val quickProduct = QuickProductUi(
                                serverId = result.productId,
                                name = result.productName.orEmpty().ifEmpty { "Product" },
                                sku = result.sku,
                                barcode = barcode,
                                unit = result.unit.orEmpty().ifEmpty { "each" },
                                status = if (result.isExactMatch) "Found" else "Similar product found",
                            )
                            it.copy(isLoading = false, newItem = item, selectedProduct = quickProduct, destination = QuickReceiveDestination.Products, status = QuickReceiveStatus.info(R.string.receive_status_found_product, quickProduct.name))
                        }
                        persistDraft()
                        if (!fromScanner) moveTo(QuickReceiveDestination.Products)
                    } else {
                        // A server-supplied error message takes priority over the generic
                        // not-found text.
                        val status = result.error?.let { message -> QuickReceiveStatus.info(message) } ?: QuickReceiveStatus.info(R.string.receive_status_barcode_not_found, barcode)
                        _state.update {
                            it.copy(isLoading = false, newItem = it.newItem.copy(barcode = if (fromScanner) barcode else normaliseBarcode(barcode)), status = status, selectedProduct = null, destination = QuickReceiveDestination.Products)
                        }
                        persistDraft()
                        // Only scanner lookups raise ProductMissing; a typed miss just shows the
                        // status.
                        if (fromScanner) scannerEvents.emit(ScannerEvent.ProductMissing(barcode))
                    }
                }
                .onFailure { err ->
                    _state.update { it.copy(isLoading = false, status = statusOrFallback(err.message, R.string.receive_status_barcode_connection)) }
                }
        }
    }

    private fun openNewProductSheet(barcode: String, reason: String? = null) {
        // Clears the form fields; a null or blank reason clears the status.
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.NewProduct,
                newProductBarcode = barcode,
                newProductName = "",
                newProductUnit = "each",
                newProductPrice = "",
                status = reason?.takeIf(String::isNotBlank)?.let { message -> QuickReceiveStatus.info(message) } ?: QuickReceiveStatus.none,
                isLoading = false,
            )
        }
    }

    /**
     * Attach a delivery-note reference to the current receipt as an empty text document
     * and clear the reference input.
     */
    private fun addDocumentReference(ref: String) {
        val clean = ref.trim()
        // A blank reference changes nothing, not even the input field.
        if (clean.isEmpty()) return
        _state.update {
            // Each call appends a new entry with its own Uuid7 id, so the same reference can
            // appear twice; "DN-42" gives filename "DN-42.txt" with zero bytes.
            it.copy(
                documentReferenceInput = "",
                documents = it.documents + QuickReceiveDocumentUi(
                    clientId = Uuid7.next(),
                    type = QuickReceiveDocType.DeliveryNote,
                    number = clean,
                    displayName = clean,
                    filename = "$clean.txt",
                    extension = ".txt",
                    mimeType = "text/plain",
                    bytes = ByteArray(0),
                ),
                status = QuickReceiveStatus.info(R.string.receive_status_document_added, clean),
            )
        }
        persistDraft()
    }

    // ------------------------------------------------------------------
    // Parcels
    // ------------------------------------------------------------------

    fun goToParcels() {
        moveTo(QuickReceiveDestination.Parcels)
        container.stockOps.scope.launch { loadParcels() }
    }

    fun refreshParcels() {
        container.stockOps.scope.launch {
            // Both calls run in one coroutine, so the restore finishes before the shipment fetch.
            restorePendingParcels()
            loadParcels()
        }
    }

    private suspend fun loadParcels() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val client = container.stockOps.apiClient()
        // parcelsLoading is cleared here so an unprovisioned device never shows a stuck spinner.
        if (client == null || storeId == null) {
            _state.update {
                it.copy(parcelsLoading = false, status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned))
            }
            return
        }
        _state.update { it.copy(parcelsLoading = true) }
        try {
            val res = client.getInboundShipments(storeId)
            // On a failed response the previous parcel list stays; on success the current status
            // is left unchanged.
            _state.update {
                it.copy(
                    parcels = if (res.success) res.shipments else it.parcels,
                    parcelsLoading = false,
                    status = if (res.success) it.status else statusOrFallback(res.error, R.string.parcels_load_failed),
                )
            }
        } catch (e: Exception) {
            _state.update {
                it.copy(parcelsLoading = false, status = statusOrFallback(e.message, R.string.parcels_load_connection))
            }
        }
    }

}
