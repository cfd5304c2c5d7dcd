package com.garnevel.core.stockops.parcel

import com.garnevel.core.stockops.CreateAndReceiveShipmentRequest
import com.garnevel.core.stockops.CreateAndReceiveShipmentResult
import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentSenderDto
import com.garnevel.core.stockops.InboundShipmentTrackingDto
import com.garnevel.core.stockops.ParcelConditionDto
import com.garnevel.core.stockops.ParcelPhotoUpload
import com.garnevel.core.stockops.StockOpsApiClient
import java.io.File
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Presentation logic for the parcel-inbound page, exposed as a StateFlow. Every message arrives
 * pre-translated in [messages]. All of this page's actions go straight to the server; a failure
 * is reported through the state rather than queued.
 *
 * [storeId], [country] and [client] are read each time an action or a [load] fires rather than
 * captured at construction.
 */
class ParcelReceiveViewModel(
    private val scope: CoroutineScope,
    private val storeId: () -> UUID?,
    private val employeeId: () -> UUID,
    private val country: () -> String,
    private val client: () -> StockOpsApiClient?,
    private val messages: ParcelReceiveMessages,
) {
    private val _state = MutableStateFlow(ParcelReceiveState())
    val state: StateFlow<ParcelReceiveState> = _state.asStateFlow()

    /** Fetch the inbound-parcels worklist. A failure leaves the previous worklist in place rather
        than blanking the stack you were looking at. */
    fun load() {
        // Carriers are re-derived from the current country on every load, and the previous error
        // is cleared before the request starts.
        _state.update { it.copy(carriers = Carriers.selectable(country()), loading = true, message = null) }
        val currentStoreId = storeId()
        val api = client()
        if (currentStoreId != null && api != null) {
            this.scope.launch {
                try {
                    val result = api.getInboundShipments(currentStoreId)
                    _state.update {
                        // An unsuccessful result keeps the old parcels, so the stack on screen
                        // never blanks because of a failed refresh.
                        it.copy(
                            parcels = if (result.success) result.shipments else it.parcels,
                            loading = false,
                            message = if (result.success) null else messages.couldNotLoad,
                            isError = !result.success,
                        )
                    }
                } catch (e: Exception) {
                    // A thrown error is reported like an unsuccessful result, and the parcels are
                    // likewise left untouched.
                    _state.update { it.copy(loading = false, message = messages.couldNotLoad, isError = true) }
                }
            }
        } else {
            // Without a store or a client no request is made, but loading still ends so the page
            // does not wait forever.
            _state.update { it.copy(loading = false, message = messages.couldNotLoad, isError = true) }
        }
    }

    /** Receive one of the pre-created worklist rows. The files at [photoPaths] are read and
        base64-encoded here; missing, empty or unreadable files are skipped. */
    fun receive(
        inboundShipmentId: UUID,
        condition: ParcelConditionDto,
        note: String?,
        photoPaths: List<String>,
    ) {
        val api = client()
        // Only the client is required here, because the row already exists and is addressed by its
        // id alone.
        if (api == null) {
            _state.update { it.copy(message = messages.receiveFailed, isError = true) }
            return
        }
        // Photos are read and encoded inside the coroutine, so the file I/O runs on the scope's
        // dispatcher instead of the caller's thread.
        scope.launch {
            try {
                val result = api.receiveInboundShipment(
                    InboundShipmentReceive(
                        inboundShipmentId = inboundShipmentId,
                        condition = condition,
                        note = note,
                        employeeId = employeeId(),
                        at = OffsetDateTime.now(),
                        photos = readPhotos(photoPaths),
                    ),
                )
                finish(result.success, result.shipment?.no ?: "")
            } catch (e: Exception) {
                _state.update { it.copy(message = messages.receiveFailed, isError = true) }
            }
        }
    }

    /** Create a brand-new shipment row and receive it in one call. [storeId] is read at the time
        of this call. */
    fun createAndReceive(
        carrier: String,
        trackingNumber: String,
        senderName: String,
        condition: ParcelConditionDto,
        note: String?,
        photoPaths: List<String>,
    ) {
        val currentStoreId = storeId()
        val api = client()
        if (currentStoreId == null || api == null) {
            _state.update { it.copy(message = messages.receiveFailed, isError = true) }
            return
        }
        this.scope.launch {
            try {
                val result = api.createAndReceiveInboundShipment(
                    CreateAndReceiveShipmentRequest(
                        storeId = currentStoreId,
                        sender = InboundShipmentSenderDto(name = senderName),
                        carrier = carrier,
                        tracking = InboundShipmentTrackingDto(trackingNumber = trackingNumber, provider = carrier),
                        condition = condition,
                        receiveNote = note,
                        changedByEmployeeId = employeeId(),
                        eventTimestamp = OffsetDateTime.now(),
                        photos = readPhotos(photoPaths),
                    ),
                )
                val shipment = (result as? CreateAndReceiveShipmentResult.Success)?.shipment
                finish(shipment != null, shipment?.no ?: "")
            } catch (e: Exception) {
                _state.update { it.copy(message = messages.receiveFailed, isError = true) }
            }
        }
    }

    private fun readPhotos(paths: List<String>): List<ParcelPhotoUpload> =
        paths.mapNotNull { path ->
            val file = File(path)
            // Missing and zero-length files are dropped before any read is attempted.
            if (!file.exists() || file.length() == 0L) return@mapNotNull null
            // A read failure drops only this photo; the remaining photos are still sent.
            runCatching {
                ParcelPhotoUpload(
                    contentBase64 = Base64.getEncoder().encodeToString(file.readBytes()),
                    extension = ".jpg",
                    fileName = file.name,
                )
            }.getOrNull()
        }

    private fun finish(success: Boolean, no: String) {
        _state.update {
            it.copy(
                message = if (success) messages.received(no) else messages.receiveFailed,
                isError = !success,
            )
        }
        // The worklist is reloaded only on success, so the received row leaves the stack.
        if (success) load() // reload the worklist
    }
}
