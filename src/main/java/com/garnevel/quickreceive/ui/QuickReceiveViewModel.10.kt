package com.garnevel.quickreceive.ui

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.stockops.ConsignmentProductCreateRequest
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.photo.VendorItemPhotos
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickReceiveViewModel(
    private val container: AppContainer,
) {

    private companion object

    /**
     * Read once when the view model is built, so persistDraftNow keeps using these credentials
     * even if provisioning changes later.
     */
    private val credentials: DeviceCredentials? = container.stockOps.provisioningStore.credentials()

    private val _state = MutableStateFlow(QuickReceiveUiState())
    val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

    private var productSearchJob: Job? = null
    fun closeSheet() {
        // Stop any product search still running before the sheet fields are reset to their
        // defaults.
        productSearchJob?.cancel()
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.None,
                sheetProduct = null,
                sheetLine = null,
                quantityText = "1",
                quantityInvalid = false,
                newStoreName = "",
                newItemCode = "",
                unitAbbr = "each",
                newStoreCode = "",
                sheetStatus = null,
                searchedProduct = null,
                productQuery = "",
                productSuggestions = emptyList(),
                productSearchLoading = false,
                pendingProduct = null,
                lastProductQuery = "",
            )
        }
    }
    fun persistDraft() {
        container.stockOps.scope.launch { persistDraftNow() }
    }

    /**
     * Returns true when there is no receiving entry, so having nothing to save counts as success
     * for callers that wait on the write.
     */
    private suspend fun persistDraftNow(): Boolean {
        val snapshot = _state.value
        val current = credentials
        // When the entry asks for review to be cleared and a candidate store matches its account
        // and this device's registry, device and tenant, the draft is saved without the account
        // scan and review opt-outs.
        return snapshot.receivingEntry?.let { entry ->
            val reviewContactReset = entry.clearReviewOnAccountScanConfirmation &&
                entry.candidateStores.any { candidate ->
                    candidate.accountNo == entry.accountNo &&
                        current != null &&
                        candidate.registryId == current.registryId &&
                        candidate.deviceUuid == current.deviceUuid &&
                        candidate.tenantId == current.tenantId
                }
            container.saveReceivingDraft(
                entry = entry,
                credentials = current,
                isForeground = snapshot.isForeground,
                includesAccountScan = !reviewContactReset,
                includesReviewOptOuts = !reviewContactReset,
            )
        } ?: true
    }

    /** Stage-guarded create submission. The Sending stage is set before the request is started. */
    fun saveNewVendorItem() {
        val entry = _state.value.newVendorItem ?: return
        // A second tap while a create is in flight is ignored, so at most one request starts per
        // Sending transition.
        if (entry.stage == NewVendorItemStage.Sending) return
        // Only editable stages are checked for completeness; locked stages resend the values
        // already stored.
        if (entry.stage.isEditable && !entry.canSave) {
            _state.update {
                it.copy(
                    status = QuickReceiveStatus.error(R.string.new_item_incomplete),
                )
            }
            return
        }

        val api = container.stockOps.apiClient()
        val provisionedCredentials = container.stockOps.provisioningStore.credentials()
        if (api == null || provisionedCredentials == null) {
            refuseNewVendorItemBeforeSending(
                errorCode = null,
                error = QuickReceiveStatus.error(R.string.receive_status_not_provisioned),
            )
            return
        }
        // Provisioning now points at a different store or account than the entry was started for,
        // so nothing is sent.
        if (
            provisionedCredentials.storeId != entry.storeId ||
            provisionedCredentials.accountNo != entry.accountNo
        ) {
            refuseNewVendorItemBeforeSending(
                errorCode = "CLIENT_CONTEXT_CHANGED",
                error = newVendorItemErrorStatus("CLIENT_CONTEXT_CHANGED", null),
            )
            return
        }
        val photo = entry.photoPath?.let(::File)
        photo?.let {
            // A missing or unacceptable photo file is refused here, before any state moves to
            // Sending.
            val refusalCode = NewVendorItemEntry.photoRefusal(it.isFile, it.length())
            if (refusalCode != null) {
                refuseNewVendorItemBeforeSending(
                    errorCode = refusalCode,
                    error = newVendorItemErrorStatus(refusalCode, null),
                )
                return
            }
        }

        _state.update { state ->
            val current = state.newVendorItem
            when {
                current == null -> state
                // An Unknown item goes straight to Sending with its fields kept as they are.
                current.stage == NewVendorItemStage.Unknown ->
                    state.copy(newVendorItem = current.copy(stage = NewVendorItemStage.Sending))
                else -> state.withNewVendorItemSending()
            }
        }
        val sending = _state.value.newVendorItem ?: return
        // The request starts only if the update really left the item in Sending; for example, it
        // may have been closed meanwhile.
        if (sending.stage != NewVendorItemStage.Sending) return
        // Keeps the stage from before Sending, so a failed draft write can fall back from that
        // stage.
        val originalDraft = entry
        container.stockOps.scope.launch {
            // The draft must be saved before the create request is started.
            if (!persistDraftNow()) {
                _state.update {
                    it.withNewVendorItemRefused(
                        stage = originalDraft.stage.afterDraftWriteRefusal,
                        errorCode = "CLIENT_DRAFT_NOT_SAVED",
                        error = newVendorItemErrorStatus("CLIENT_DRAFT_NOT_SAVED", null),
                        focusField = NewVendorItemField.None,
                    )
                }
                return@launch
            }

            val sendingPhoto = sending.photoPath?.let(::File)
            val request = ConsignmentProductCreateRequest(
                sending.productId,
                sending.supplierId,
                sending.storeId,
                sending.name,
                sending.code,
                sending.price ?: BigDecimal.ZERO,
                sending.unit,
                sendingPhoto,
                sendingPhoto?.let { VendorItemPhotos.mimeTypeOf(it) } ?: "image/jpeg",
            )
            val result = runCatching {
                api.createConsignmentProduct(request)
            }.getOrElse { failure ->
                if (failure is CancellationException) throw failure
                // The create may have gone through, so the item is marked unconfirmed.
                _state.update { it.withNewVendorItemUnconfirmed(unconfirmedStatus()) }
                persistDraftNow()
                return@launch
            }

            val created = result.product
            if (!result.success || created == null) {
                // The server reported success but returned no product, so the outcome cannot be
                // confirmed either way.
                if (result.success) {
                    _state.update { it.withNewVendorItemUnconfirmed(unconfirmedStatus()) }
                    persistDraftNow()
                    return@launch
                }
                _state.update {
                    it.withNewVendorItemRefused(
                        stage = NewVendorItemStage.Refused,
                        errorCode = result.errorCode,
                        error = newVendorItemErrorStatus(result.errorCode, result.error),
                    )
                }
                persistDraftNow()
                return@launch
            }

            // Record the created product, save the draft, then delete the local photo.
            _state.update { it.withNewVendorItemCreated(created) }
            persistDraftNow()
            sending.photoPath?.let(container::deleteVendorItemPhoto)
        }
    }

    /** Closes the new-item form and deletes its discardable photos. */
    fun cancelNewVendorItem() {
        // Photos are collected before the form is closed, while the state still names them.
        val photosToDelete = _state.value.newVendorItemDiscardablePhotos()
        _state.update { it.withNewVendorItemClosed() }
        photosToDelete.forEach(container::deleteVendorItemPhoto)
        persistDraft()
    }

    private fun unconfirmedStatus() =
        QuickReceiveStatus.error(R.string.new_item_error_unconfirmed)

    private fun refuseNewVendorItemBeforeSending(
        errorCode: String?,
        error: QuickReceiveStatus,
    ) {
        _state.update { state ->
            val current = state.newVendorItem
            // With no form open, the error goes to the general status instead.
            if (current == null) {
                state.copy(status = error)
            } else {
                state.withNewVendorItemRefused(
                    // Raised before any request is sent; a locked item becomes Unknown,
                    // any other becomes Offline.
                    stage = if (current.stage.isLocked) {
                        NewVendorItemStage.Unknown
                    } else {
                        NewVendorItemStage.Offline
                    },
                    errorCode = errorCode,
                    error = error,
                )
            }
        }
        // Saves in the background; the result is not awaited.
        persistDraft()
    }
}
