package com.garnevel.quickreceive.ui

import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.OwnershipMode
import com.garnevel.core.stockops.QuickReceiveLine
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.SupplierOption
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.print.DocketPrintResult
import com.garnevel.quickreceive.print.messageId
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickReceiveViewModel(
    private val container: AppContainer,
) {

    private val _state = MutableStateFlow(QuickReceiveUiState())
    val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

    private companion object

    private fun postCollectionNow() {
        val s = _state.value
        val provisioning = container.stockOps.provisioningStore.credentials()
        val storeId = provisioning?.storeId
        val client = container.stockOps.apiClient()
        val vendor = s.selectedVendor
        // Returns silently without changing state unless an API client, provisioned store id and
        // selected vendor all exist and canPostCollection() passes.
        if (client == null || storeId == null || vendor == null || !canPostCollection()) return

        // Each call builds a fresh request with a new operationId from Uuid7.next().
        val request = QuickReceiveSubmitRequest(
            operationId = Uuid7.next(),
            null,
            null,
            supplierDocumentNumber = vendor.name,
            documentNumber = s.settlementNo.takeIf { it.isNotBlank() },
            null,
            null,
            storeId = storeId,
            documentDate = s.documentDate,
            notes = s.note.trim().ifEmpty { null },
            lines = s.countedLines.map { row ->
                QuickReceiveLine(
                    productId = row.productId,
                    "",
                    productCode = row.productCode,
                    productName = row.productName,
                    null,
                    "each",
                    false,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    qty = row.collected,
                    unitPrice = row.unitPrice,
                    waste = row.waste,
                    ownUse = row.ownUse,
                    countedBack = row.countedBack,
                )
            },
            emptyList(),
            supplierId = vendor.supplierId,
            ownershipMode = OwnershipMode.Consignment,
            visitKind = ConsignmentVisitKind.Collection,
            receivedAtUtc = s.receivedAt,
            receivedByEmployeeId = s.receivedByEmployeeId,
        )
        // Marks the post as in flight before launching. Every completion path below sets
        // submitting back to false.
        _state.update {
            it.copy(
                submitting = true,
                collectionSubmitted = false,
                status = QuickReceiveStatus.info(R.string.consignment_posting_count),
            )
        }

        // Runs on the stockOps scope, not on a caller-owned scope.
        container.stockOps.scope.launch {
            runCatching { client.submitQuickReceive(request) }
                .onSuccess { result ->
                    withContext(NonCancellable) {
                    // The enclosing NonCancellable block lets the cache and state updates finish
                    // even if the scope is cancelled after the response arrives.
                    if (result.success) {
                        // The draft is cleared only on a successful post, so a failed post keeps
                        // the entered data for a retry.
                        container.quickReceiveCache.bumpLastUsed()
                        container.quickReceiveCache.clearDraft()
                        // Status arguments fall back in order: supplierId, then collectionVisitId,
                        // then "-". The balance falls back to "0".
                        _state.update {
                            it.copy(
                                submitting = false,
                                collectionSubmitted = true,
                                status = QuickReceiveStatus.success(
                                    R.string.consignment_collection_posted,
                                    result.supplierId ?: result.collectionVisitId?.toString() ?: "-",
                                    result.newBalance?.toPlainString() ?: "0",
                                    result.varianceQty.toPlainString(),
                                ),
                            )
                        }
                        // The preset is read after the success update. Printing is launched
                        // separately, and its result replaces the posted status message.
                        if (_state.value.receiptPreset == ReceiptPreset.ReceiveAndPrint) {
                            container.stockOps.scope.launch {
                                container.docketPrinter.printDocket(request.copy()).also { dr ->
                                    _state.update { it.copy(status = dr.message()) }
                                }
                            }
                        }
                    } else {
                        // The server rejected the post. The error text prefers errorMessage, then
                        // errorCode, then an empty string.
                        _state.update {
                            it.copy(
                                submitting = false,
                                error = result.errorMessage ?: result.errorCode.orEmpty(),
                                status = QuickReceiveStatus.error(R.string.quick_receive_invoice_failed),
                            )
                        }
                    }
                }
                }
                .onFailure {
                    // A thrown exception changes only the status and keeps whatever error was
                    // already shown.
                    withContext(NonCancellable) {
                        _state.update {
                            it.copy(
                                submitting = false,
                                error = it.error,
                                status = QuickReceiveStatus.error(R.string.quick_receive_invoice_failed),
                            )
                        }
                    }
                }
        }
    }

    /** Maps a docket print result to the status shown to the user. */
    private fun DocketPrintResult.message(): QuickReceiveStatus =
        when (this) {
            is DocketPrintResult.Sent -> when (transport) {
                // Any transport other than BuiltIn is reported with the Bluetooth message.
                PrinterConnectionType.BuiltIn -> QuickReceiveStatus.info(R.string.printer_docket_sent_builtin)
                else -> QuickReceiveStatus.info(R.string.printer_docket_sent_bluetooth)
            }
            is DocketPrintResult.NoPrinter -> QuickReceiveStatus.info(reason.messageId())
            is DocketPrintResult.Failed -> QuickReceiveStatus.error(R.string.printer_docket_failed, reason)
        }

    fun selectDocumentType(type: QuickReceiveDocType) {
        _state.update { it.copy(documentType = type) }
        persistDraft()
    }

    fun onSupplierNameChange(value: String) {
        _state.update { withSupplierTyped(it, value) }
        persistDraft()
    }

    fun pickSupplier(option: SupplierOption) {
        _state.update { withSupplierPicked(it, option) }
        persistDraft()
    }

    /** Loads the supplier list unless it is already loading or was loaded successfully. */
    fun loadSupplierOptions() {
        val s = _state.value
        // Skips the call while a load is already in flight.
        if (s.loadingSupplierOptions) return
        // A failed load allows a retry. A successful load that returned an empty list also allows
        // a reload on the next call.
        if (s.supplierOptions.isNotEmpty() && !s.supplierOptionsFailed) return
        val client = container.stockOps.apiClient() ?: run {
            // With no API client the load counts as failed, so a later call retries.
            _state.update { it.copy(supplierOptionsFailed = true) }
            return
        }
        _state.update { it.copy(loadingSupplierOptions = true, supplierOptionsFailed = false) }
        container.stockOps.scope.launch {
            // A thrown exception becomes null and is handled the same way as an unsuccessful
            // response. The existing options are kept in both cases.
            val result = runCatching { client.getSuppliers() }.getOrNull()
            _state.update {
                it.copy(
                    supplierOptions = if (result != null && result.success) result.suppliers else it.supplierOptions,
                    loadingSupplierOptions = false,
                    supplierOptionsFailed = !(result != null && result.success),
                )
            }
        }
    }

    fun onManualBarcodeChange(value: String) {
        // Unlike most setters here, this does not persist the draft.
        _state.update { it.copy(manualBarcode = value) }
    }

    fun onDocumentRefChange(value: String) {
        // This is not persisted to the draft either.
        _state.update { it.copy(documentRef = value) }
    }

    fun setReceivedAt(value: OffsetDateTime) {
        _state.update { withReceivedAt(it, value) }
        persistDraft()
    }

    fun setDocumentDate(value: LocalDate) {
        // documentDateTouched records that the user set the date explicitly.
        _state.update { it.copy(documentDate = value, documentDateTouched = true) }
        persistDraft()
    }

    fun setDocumentNumber(documentId: UUID, number: String) {
        _state.update { s ->
            s.copy(documents = withDocumentNumber(s.documents, documentId, number))
        }
        persistDraft()
    }

    fun onNoteChange(value: String) {
        _state.update { it.copy(note = value) }
        persistDraft()
    }

}

private fun QuickReceiveStatus.Companion.error(resId: Int) =
    QuickReceiveStatus(StatusKind.Error, resId)
private fun QuickReceiveStatus.Companion.success(resId: Int, vararg args: String) =
    QuickReceiveStatus(StatusKind.Success, resId, args as Array<String>)
