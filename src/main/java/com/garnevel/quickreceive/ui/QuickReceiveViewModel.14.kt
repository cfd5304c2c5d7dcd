package com.garnevel.quickreceive.ui

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.stockops.CreateAndReceiveShipmentRequest
import com.garnevel.core.stockops.CreateAndReceiveShipmentResult
import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentSenderDto
import com.garnevel.core.stockops.InboundShipmentTrackingDto
import com.garnevel.core.stockops.ParcelConditionDto
import com.garnevel.core.stockops.ParcelPhotoUpload
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import java.io.File
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class QuickReceiveViewModel(
    internal val container: AppContainer,
    private val credentials: DeviceCredentials?,
) {

    private companion object

    /**
     * Used wherever a device name is shown, even when the device has no credentials.
     */
    internal val deviceLabel = credentials?.deviceName ?: "this device"

    internal val _state = MutableStateFlow(
        QuickReceiveUiState(
            provisioningSummary = if (credentials != null) {
                "Provisioned as ${credentials.deviceName}"
            } else {
                "This device is not provisioned."
            },
            isProvisioned = credentials != null,
        ),
    )

    private val state: StateFlow<QuickReceiveUiState> = _state


    /**
     * Mark [inboundShipmentId] arrived, keeping its [note] and any taken [photoPaths]. The enqueue
     * runs on the stock-ops scope so the call returns at once; the parcel is un-marked if queuing fails.
     */
    fun receiveParcel(
        inboundShipmentId: UUID,
        condition: ParcelConditionDto,
        note: String?,
        photoPaths: List<String>,
    ) {
        val current = _state.value
        // A parcel already pending arrival is ignored, so repeated taps never queue a second
        // receive for the same shipment.
        if (inboundShipmentId in current.parcelsPendingArrival) return
        // A blank or whitespace-only note is sent as null, not as an empty string.
        val trimmedNote = note?.trim()?.takeIf { it.isNotEmpty() }
        val employeeId = container.stockOps.session.employee.value?.employeeId
        val receive = InboundShipmentReceive(
            inboundShipmentId = inboundShipmentId,
            condition = condition,
            receiveNote = trimmedNote,
            changedByEmployeeId = employeeId,
            eventTimestamp = OffsetDateTime.now(),
        )
        // The parcel is marked before the enqueue finishes, so the screen updates at once. It is
        // only un-marked if the enqueue reports failure.
        _state.update {
            it.copy(
                parcelsPendingArrival = it.parcelsPendingArrival + inboundShipmentId,
                status = QuickReceiveStatus.info(R.string.parcels_marked_arrived),
            )
        }
        container.stockOps.scope.launch {
            // Enqueue in the background; on failure, un-mark the parcel and report it.
            val enqueued = container.enqueueParcelReceive(receive, photoPaths)
            if (!enqueued) {
                // This edits the latest state rather than the snapshot taken above, so parcels
                // marked while the enqueue ran stay marked.
                _state.update {
                    it.copy(
                        parcelsPendingArrival = it.parcelsPendingArrival - inboundShipmentId,
                        status = QuickReceiveStatus.error(R.string.parcels_queue_failed),
                    )
                }
            }
        }
    }

    /** Create + receive a vendor parcel in one shot. Photos upload with the same call. */
    fun createAndReceiveParcel(
        carrier: String,
        trackingNumber: String,
        senderName: String,
        condition: ParcelConditionDto,
        note: String?,
        photoPaths: List<String>,
    ) {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val client = container.stockOps.apiClient()
        // Both the store id and an API client are required. Without them nothing is launched and
        // isSaving is never set.
        if (storeId == null || client == null) {
            _state.update {
                it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned))
            }
            return
        }
        container.stockOps.scope.launch {
            _state.update {
                it.copy(
                    isSaving = true,
                    status = QuickReceiveStatus.info(R.string.receive_status_creating_parcel),
                )
            }
            // Photo files are read inside the coroutine, not on the caller. Missing or unreadable
            // files are dropped, so the request may carry fewer photos than paths, or none.
            val photos = readParcelPhotos(photoPaths)
            val request = CreateAndReceiveShipmentRequest(
                storeId = storeId,
                sender = InboundShipmentSenderDto(name = senderName.trim(), skinVariant = "generic"),
                carrier = carrier.trim(),
                tracking = InboundShipmentTrackingDto(
                    trackingNumber = trackingNumber.trim(),
                    provider = carrier.trim(),
                ),
                condition = condition,
                photos = photos,
                receiveNote = note?.trim()?.takeIf { it.isNotEmpty() },
                changedByEmployeeId = container.stockOps.session.employee.value?.employeeId,
            )
            when (val result = client.createAndReceiveParcel(request)) {
                is CreateAndReceiveShipmentResult.Success -> {
                    // Success stores the returned shipment and clears savedShipmentId, so only one
                    // of the two refers to a saved parcel.
                    _state.update {
                        it.copy(
                            isSaving = false,
                            savedShipment = result.shipment,
                            savedShipmentId = null,
                            status = QuickReceiveStatus.info(R.string.parcel_saved_and_received),
                        )
                    }
                }
                is CreateAndReceiveShipmentResult.Failure -> {
                    _state.update {
                        it.copy(
                            isSaving = false,
                            status = QuickReceiveStatus.error(R.string.parcel_save_failed, result.error),
                        )
                    }
                }
            }
        }
    }

    /**
     * Read each captured photo file into base64 for upload, dropping any that are missing, empty
     * or unreadable.
     */
    internal fun readParcelPhotos(paths: List<String>): List<ParcelPhotoUpload> =
        paths.mapNotNull { path ->
            val file = File(path)
            // An empty file counts as missing. runCatching also covers a read that throws, for
            // example when the file is removed after this check.
            if (!file.exists() || file.length() == 0L) return@mapNotNull null
            runCatching {
                ParcelPhotoUpload(
                    base64Data = Base64.getEncoder().encodeToString(file.readBytes()),
                    extension = ".jpg", // Always sent as JPEG.
                    fileName = file.name,
                )
            }.getOrNull()
        }

    private suspend fun loadPurchaseOrders() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val client = container.stockOps.apiClient()
        // When not provisioned, the loading flag is still cleared, so a spinner set earlier does
        // not stay on.
        if (client == null || storeId == null) {
            _state.update {
                it.copy(
                    isLoadingPurchaseOrders = false,
                    status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned),
                )
            }
            return
        }

        _state.update { current ->
            current.copy(
                isLoadingPurchaseOrders = true,
            )
        }

        try {
            val result = client.getQuickReceiveOptions(storeId)
            _state.update { current ->
                current.copy(
                    savedPurchaseOrders = if (result.success) {
                        result.purchaseOrders
                    } else {
                        // On a failed response, the list is emptied rather than keeping orders
                        // from an earlier load.
                        emptyList()
                    },
                    isLoadingPurchaseOrders = false,
                    status = if (result.success) {
                        // A successful load keeps whatever status was already showing.
                        current.status
                    } else {
                        statusOrFallback(
                            result.error,
                            R.string.receive_status_orders_failed,
                        )
                    },
                )
            }
        } catch (ex: Exception) {
            // A thrown exception passes its message, which may be null, with a connection-specific
            // fallback string.
            _state.update { current ->
                current.copy(
                    isLoadingPurchaseOrders = false,
                    status = statusOrFallback(
                        ex.message,
                        R.string.receive_status_orders_failed_connection,
                    ),
                )
            }
        }
    }

    private fun reset() {
        val current = _state.value
        // The state is rebuilt through withReceiveFinished and then gets a fresh logOpenedAt.
        _state.value = withReceiveFinished(current, deviceLabel).copy(
            logOpenedAt = OffsetDateTime.now(),
        )
        // This reads _state.value after the assignment, so photos are kept or swept according to
        // the reset state.
        container.sweepVendorItemPhotos(retainedVendorItemPhotos(_state.value))
        // Clear the stashed receive draft in the background.
        container.stockOps.scope.launch { clearCapturedReceiveDraft() }
    }
}
