package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class QuickReceiveViewModel {

    private val _state = MutableStateFlow(QuickReceiveUiState())
    val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

    fun quantityDigit(digit: String) {
        _state.update { current -> current.withQuantityDigit(digit) }
    }

    fun beginPriceEdit() {
        _state.update { current -> current.withVendorPriceEditorOpened() }
    }

    /**
     * Keys are ignored while no price editor is open, because the buffer stays null.
     */
    fun priceKey(key: String) {
        _state.update { current -> current.copy(priceBuffer = current.priceBuffer?.key(key)) }
    }

    fun priceBackspace() {
        _state.update { current -> current.copy(priceBuffer = current.priceBuffer?.delete()) }
    }

    fun priceClear() {
        _state.update { current -> current.copy(priceBuffer = current.priceBuffer?.clear()) }
    }

    fun cancelPriceEdit() {
        _state.update { current -> current.copy(priceBuffer = null) }
    }

    fun applyPriceEdit() {
        _state.update { current -> current.withVendorPriceApplied() }
    }

    fun editLineQuantity(lineId: UUID) {
        _state.update { current -> current.withLineQuantityEditorOpened(lineId) }
    }

    /**
     * Deleting the last digit leaves "0", not an empty field.
     */
    fun quantityBackspace() {
        _state.update { current ->
            current.copy(
                quantityText = current.quantityText.dropLast(1).ifBlank { "0" },
                quantityEdited = true,
            )
        }
    }

    fun clearQuantity() {
        _state.update { current -> current.copy(quantityText = "0", quantityEdited = true) }
    }

    /**
     * A new entry never drops below 1, but while an existing line is being edited it may reach 0.
     * Text that isn't a number counts as 0, so "abc" plus 5 gives "5".
     */
    fun incrementQuantity(delta: Int) {
        _state.update { current ->
            val next = ((current.quantityText.toIntOrNull() ?: 0) + delta).coerceAtLeast(if (current.editingLineId == null) 1 else 0)
            current.copy(quantityText = next.toString(), quantityEdited = true)
        }
    }

    /**
     * Counts are floored at 0 and never go negative.
     */
    fun incrementLine(lineId: UUID, delta: Int) {
        _state.update { current ->
            current.copy(
                lines = current.lines.map { line ->
                    if (line.lineId != lineId) line else line.copy(quantity = (line.quantity + delta).coerceAtLeast(0))
                },
            )
        }
        persistDraft()
    }

    fun removeLine(lineId: UUID) {
        _state.update { current ->
            current.copy(lines = current.lines.mapNotNull { line ->
                when {
                    line.lineId != lineId -> line
                    // Lines that are expected (received or returned) stay, with their counts reset.
                    line.expectedQuantity > BigDecimal.ZERO || line.expectedReturnQuantity > BigDecimal.ZERO -> line.copy(quantity = 0, receivedQuantity = 0)
                    else -> null
                }
            })
        }
        persistDraft()
    }

    fun decrementOrRemoveLine(lineId: UUID) {
        // An unknown line id changes nothing.
        val current = _state.value.lines.firstOrNull { it.lineId == lineId } ?: return
        // At 1 or below the line goes through removeLine, so lines with expected quantities are
        // reset rather than dropped.
        if (current.quantity <= 1) {
            removeLine(lineId)
        } else {
            incrementLine(lineId, -1)
        }
    }

    fun createNewProductAndSetQuantity() {
        val current = _state.value
        val name = current.newProductName.trim()
        // A blank name keeps the current sheet open and only sets the error status.
        if (name.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_product_name)) }
            return
        }
        val barcode = current.newProductBarcode.trim()
        val unit = current.newProductUnit.trim().ifBlank { "each" }
        // A pack size is kept only when it is above 1. "12" gives packQty 12 with packUom "case",
        // while "1", "0" or "abc" give packQty 1 with no pack unit.
        val packQty = current.newProductPackQty.trim().toIntOrNull()?.takeIf { it > 1 }
        // The placeholder SKU uses the last six barcode characters. Barcode "0123456789012" gives
        // "NEW-789012", and a blank barcode gives "NEW-ITEM".
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.Quantity,
                pendingProduct = PendingReceiveProduct(
                    productId = Uuid7.next(),
                    barcode = barcode,
                    satsku = "NEW-${barcode.takeLast(6).ifBlank { "ITEM" }}",
                    description = name,
                    unit = unit,
                    price = BigDecimal.ZERO,
                    taxable = true,
                    packQty = packQty ?: 1,
                    packUom = packQty?.let { "case" },
                ),
                quantityText = "1",
                quantityEdited = false,
                status = QuickReceiveStatus.none,
            )
        }
    }

    fun addPendingQuantity() {
        val current = _state.value
        // Editing an existing line takes precedence over a pending product and skips the
        // positive-quantity check.
        current.editingLineId?.let {
            _state.update { latest -> latest.withEditedQuantityConfirmed() }
            persistDraft()
            return
        }
        if (current.pendingProduct == null) return
        // Zero, negative and non-numeric quantities are rejected, and nothing is added.
        val quantity = current.quantityText.toIntOrNull()?.takeIf { it > 0 }
        if (quantity == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_quantity_positive)) }
            return
        }
        _state.update { latest -> latest.withPendingQuantityAdded(quantity) }
        persistDraft()
    }

    fun scanDocumentReference() {
        val reference = _state.value.documentRef.trim()
        if (reference.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_reference)) }
            return
        }
        addDocumentReference(reference)
    }

    fun addPhotoAttachment(fileName: String, content: ByteArray) {
        val safeName = fileName.ifBlank { "receiving-document.jpg" }
        val extension = safeName.substringAfterLast('.', "jpg").lowercase()
        val mimeType = when (extension) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "pdf" -> "application/pdf"
            else -> "image/jpeg"
        }
        // The MIME type uses the lowercased extension, but fileExtension keeps the original case.
        // "Scan.PNG" gives "image/png" and ".PNG", and a name without a dot gets ".jpg".
        addDocumentPages(
            listOf(
                QuickReceivePendingDocumentPage(
                    pageId = Uuid7.next(),
                    fileName = safeName,
                    fileExtension = ".${safeName.substringAfterLast('.', "jpg")}",
                    mimeType = mimeType,
                    content = content,
                ),
            ),
        )
    }

}
