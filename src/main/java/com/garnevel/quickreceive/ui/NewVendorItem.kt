/*
 * Keeps the state changes for creating a vendor item in the middle of a consignment delivery, all
 * as pure copies of QuickReceiveUiState. A draft is opened, edited field by field, sent, and then
 * resolved as created, refused or unconfirmed. A draft whose stage reports locked survives closing
 * the screen, finishing the receive and restarts, and blocks drafts for other vendors; unlocked
 * drafts are dropped and their photos listed for discarding. Server and client error codes map to
 * messages and fields, and drafts round-trip through JSON so they can be restored.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.ReceivableProductDto
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R

import java.math.RoundingMode
import java.util.UUID

import org.json.JSONObject

val QuickReceiveUiState.canCreateVendorItem: Boolean
    get() = consignmentVisit == ConsignmentVisitKind.Delivery && selectedVendor != null

/**
 * Returns the state unchanged when no vendor is selected or the visit is not a delivery. A locked
 * draft bound to a different supplier, store or account refuses the open and shows that draft's
 * name, or its supplier name when the name is blank. A draft for the same supplier is reused as
 * is, ignoring the prefills; otherwise a new draft gets a fresh Uuid7 product id and normalized
 * prefills.
 */
fun QuickReceiveUiState.withNewVendorItemOpened(
    storeId: UUID,
    accountNo: String,
    namePrefill: String = "",
    codePrefill: String = "",
): QuickReceiveUiState {
    val supplier = selectedVendor ?: return this
    if (!canCreateVendorItem) return this
    val existing = newVendorItem
    if (existing != null && existing.stage.isLocked &&
        (existing.supplierId != supplier.supplierId || existing.storeId != storeId || existing.accountNo != accountNo)
    ) {
        return copy(status = QuickReceiveStatus.error(R.string.new_item_pending_other_vendor, existing.name.ifBlank { existing.supplierName }, existing.supplierName))
    }
    val draft = existing?.takeIf { it.supplierId == supplier.supplierId } ?: NewVendorItemDraft(
        productId = Uuid7.next(),
        supplierId = supplier.supplierId,
        supplierName = supplier.name,
        storeId = storeId,
        accountNo = accountNo,
        name = NewVendorItemEntry.normalizeName(namePrefill),
        code = NewVendorItemEntry.normalizeCode(codePrefill),
    )
    // Switching destination also closes any sheet and clears status and any pending prompt.
    return copy(destination = QuickReceiveDestination.NewVendorItem, sheet = QuickReceiveSheet.None, status = QuickReceiveStatus.None, newVendorItem = draft, newVendorItemOffer = null)
}

/**
 * Every field editor goes through here, so all edits are no-ops when there is no draft or its
 * stage is not editable.
 */
private fun QuickReceiveUiState.editDraft(edit: (NewVendorItemDraft) -> NewVendorItemDraft): QuickReceiveUiState =
    newVendorItem?.let { if (!it.stage.isEditable) this else copy(newVendorItem = edit(it)) } ?: this

// Drops the draft's error once the field it points at has been edited.
private fun NewVendorItemDraft.clearing(field: NewVendorItemField): NewVendorItemDraft =
    if (errorField == field) copy(errorCode = null, error = QuickReceiveStatus.None, errorField = NewVendorItemField.None) else this

/**
 * Name is cut to 255 characters and code to 50 here, before any normalization; normalizing happens
 * again on send.
 */
fun QuickReceiveUiState.withNewVendorItemName(value: String) = editDraft { it.copy(name = value.take(255)).clearing(NewVendorItemField.Name) }

fun QuickReceiveUiState.withNewVendorItemCode(value: String) = editDraft { it.copy(code = value.take(50)).clearing(NewVendorItemField.Code) }

fun QuickReceiveUiState.withNewVendorItemUnit(unit: String): QuickReceiveUiState {
    if (!NewVendorItemEntry.isUnitValid(unit)) return this
    return editDraft { it.copy(unit = unit).clearing(NewVendorItemField.Unit) }
}

/**
 * A scan is dropped when its normalized form is empty, when the draft does not accept scans, or
 * while the price is being edited. Unlike typed edits, it skips the editable-stage check and
 * clears the screen status.
 */
fun QuickReceiveUiState.withNewVendorItemScan(code: String): QuickReceiveUiState {
    val normalized = NewVendorItemEntry.normalizeCode(code)
    if (normalized.isEmpty()) return this
    val draft = newVendorItem ?: return this
    if (!draft.acceptsScan || draft.editingPrice) return this
    return copy(newVendorItem = draft.copy(code = normalized.take(50)).clearing(NewVendorItemField.Code), status = QuickReceiveStatus.None)
}

/**
 * The keypad starts from the current price text and holds up to 9 digits; key, backspace and clear
 * below do nothing until it is opened.
 */
fun QuickReceiveUiState.withNewVendorItemPriceOpened() = editDraft { it.copy(pricePad = CountKeypadBuffer(it.priceText, maxLength = 9)) }

fun QuickReceiveUiState.withNewVendorItemPriceKey(key: String) = editDraft { draft -> draft.pricePad?.let { draft.copy(pricePad = it.key(key)) } ?: draft }

fun QuickReceiveUiState.withNewVendorItemPriceBackspace() = editDraft { draft -> draft.pricePad?.let { draft.copy(pricePad = it.delete()) } ?: draft }

fun QuickReceiveUiState.withNewVendorItemPriceCleared() = editDraft { draft -> draft.pricePad?.let { draft.copy(pricePad = it.clear()) } ?: draft }

fun QuickReceiveUiState.withNewVendorItemPriceCancelled() = editDraft { it.copy(pricePad = null) }

/**
 * The keypad stays open when its value is missing or not applicable, so the user can correct it.
 * Otherwise the value is rounded half-up to two places, e.g. 3.456 becomes "3.46" and 10 becomes
 * "10.00", and the keypad closes.
 */
fun QuickReceiveUiState.withNewVendorItemPriceApplied() = editDraft { draft ->
    val value = draft.pricePad?.value
    if (value == null || !VendorPriceEntry.isApplicable(value)) draft
    else draft.copy(priceText = value.setScale(2, RoundingMode.HALF_UP).toPlainString(), pricePad = null).clearing(NewVendorItemField.Price)
}

fun QuickReceiveUiState.withNewVendorItemPhotoPending(path: String) = editDraft { it.copy(pendingPhotoPath = path) }

/**
 * Setting the confirmed photo, or null, always clears the pending path as well.
 */
fun QuickReceiveUiState.withNewVendorItemPhoto(path: String?) = editDraft {
    it.copy(photoPath = path, pendingPhotoPath = null).clearing(NewVendorItemField.Photo)
}

fun QuickReceiveUiState.withNewVendorItemPhotoAbandoned() = editDraft { it.copy(pendingPhotoPath = null) }

/**
 * Only a draft that reports it can be saved moves to Sending; the name and code are normalized and
 * any earlier error is wiped so a retry starts clean.
 */
fun QuickReceiveUiState.withNewVendorItemSending(): QuickReceiveUiState {
    val draft = newVendorItem ?: return this
    if (!draft.canSave) return this
    return copy(newVendorItem = draft.copy(
        name = NewVendorItemEntry.normalizeName(draft.name),
        code = NewVendorItemEntry.normalizeCode(draft.code),
        pricePad = null,
        stage = NewVendorItemStage.Sending,
        errorCode = null,
        error = QuickReceiveStatus.None,
        errorField = NewVendorItemField.None,
    ))
}

/**
 * Applies the server's created product to the session.
 */
fun QuickReceiveUiState.withNewVendorItemCreated(product: ReceivableProductDto): QuickReceiveUiState {
    val draft = newVendorItem ?: return this
    // A product that is not consignment for the draft's supplier is removed from the vendor
    // product cache and not chosen. The draft is dropped and the user is returned to scanning with
    // an error.
    if (!product.isConsignment || product.consignmentSupplierId != draft.supplierId) {
        return copy(
            destination = QuickReceiveDestination.Scan,
            sheet = QuickReceiveSheet.None,
            pendingProduct = null,
            vendorProducts = vendorProducts.filterNot { it.productId == product.productId },
            status = QuickReceiveStatus.error(R.string.new_item_saved_vendor_changed),
            newVendorItem = null,
            newVendorItemOffer = null,
        )
    }
    // A draft without a unit is received as "each".
    val unit = draft.unit ?: "each"
    // The product is appended only when its id is not already cached, so repeated callbacks do not
    // duplicate it.
    val cached = if (vendorProducts.any { it.productId == product.productId }) vendorProducts else vendorProducts + product
    val prepared = copy(destination = QuickReceiveDestination.Scan, vendorProducts = cached, newVendorItem = null, newVendorItemOffer = null).withSearchedProductChosen(product)
    // The unit is applied after withSearchedProductChosen, so it overrides whatever unit that call
    // set on the pending product.
    return prepared.copy(pendingProduct = prepared.pendingProduct?.copy(unit = unit))
}

/**
 * By default the highlighted field is derived from the error code, e.g. "DUPLICATE_CODE" marks the
 * code field. The stage is set as given, not checked.
 */
fun QuickReceiveUiState.withNewVendorItemRefused(
    stage: NewVendorItemStage,
    errorCode: String?,
    error: QuickReceiveStatus,
    field: NewVendorItemField = newVendorItemErrorField(errorCode),
) = newVendorItem?.let { copy(newVendorItem = it.copy(stage = stage, errorCode = errorCode, error = error, errorField = field)) } ?: this

/**
 * Used when the send outcome is not known: the stage becomes Unknown and no field is highlighted.
 */
fun QuickReceiveUiState.withNewVendorItemUnconfirmed(error: QuickReceiveStatus) = newVendorItem?.let {
    copy(newVendorItem = it.copy(stage = NewVendorItemStage.Unknown, errorCode = null, error = error, errorField = NewVendorItemField.None))
} ?: this

/**
 * Only a locked draft is kept; an unlocked one is dropped along with its edits.
 */
fun QuickReceiveUiState.withNewVendorItemClosed(): QuickReceiveUiState {
    return copy(
        destination = QuickReceiveDestination.Scan,
        sheet = QuickReceiveSheet.None,
        status = QuickReceiveStatus.None,
        newVendorItem = newVendorItem?.takeIf { it.stage.isLocked },
    )
}

/**
 * Builds a fresh state, so everything not copied here (lines, documents, vendor selection, sheets)
 * resets to its defaults.
 */
fun QuickReceiveUiState.withReceiveFinished(deviceLabel: String): QuickReceiveUiState {
    val locked = newVendorItem?.takeIf { it.stage.isLocked }
    return QuickReceiveUiState(
        storeName = storeName,
        locationName = locationName,
        deviceLabel = deviceLabel,
        purchaseOrders = purchaseOrders,
        scannerConnected = scannerConnected,
        deliveries = deliveries,
        deliveryRange = deliveryRange,
        newVendorItem = locked,
    )
}

/**
 * The complement of newVendorItemDiscardablePhotos: photos of a locked draft are kept, those of an
 * unlocked draft can be discarded.
 */
fun QuickReceiveUiState.retainedVendorItemPhotos(): List<String> = newVendorItem?.takeIf { it.stage.isLocked }?.let {
    listOfNotNull(it.photoPath, it.pendingPhotoPath)
}.orEmpty()

/**
 * Returns null when there is no locked draft; otherwise a default state carrying only that draft.
 */
fun QuickReceiveUiState.draftAfterReceiveCaptured(): QuickReceiveUiState? {
    val locked = newVendorItem?.takeIf { it.stage.isLocked } ?: return null
    return QuickReceiveUiState(newVendorItem = locked)
}

/**
 * Order matters: a locked draft counts as persistable even after posting, because it is checked
 * before the Posted destination.
 */
val QuickReceiveUiState.hasPersistableDraft: Boolean
    get() = when {
        newVendorItem?.stage?.isLocked == true -> true
        destination == QuickReceiveDestination.Posted -> false
        // On the start and delivery screens, only entered data counts; an untouched state is not
        // persisted.
        destination == QuickReceiveDestination.Start || destination == QuickReceiveDestination.Deliveries ->
            supplierName.isNotBlank() || newVendorItem != null || lines.isNotEmpty() || documents.isNotEmpty() || pendingDocumentPages.isNotEmpty() || note.isNotBlank()
        else -> true
    }

fun QuickReceiveUiState.newVendorItemDiscardablePhotos(): List<String> {
    val draft = newVendorItem ?: return emptyList()
    if (draft.stage.isLocked) return emptyList()
    return listOfNotNull(draft.photoPath, draft.pendingPhotoPath)
}

/**
 * Client-side codes share the same namespace as server codes in the mappings below.
 */
const val CLIENT_CONTEXT_CHANGED = "CLIENT_CONTEXT_CHANGED"
const val CLIENT_PHOTO_MISSING = "CLIENT_PHOTO_MISSING"
const val CLIENT_PHOTO_TOO_LARGE = "CLIENT_PHOTO_TOO_LARGE"
const val CLIENT_DRAFT_NOT_SAVED = "CLIENT_DRAFT_NOT_SAVED"

/**
 * Unknown or null codes give null, so newVendorItemErrorStatus falls back to the server message or
 * a generic error.
 */
fun newVendorItemErrorResource(code: String?): Int? = when (code) {
    "INVALID_NAME" -> R.string.new_item_error_name
    "INVALID_CODE" -> R.string.new_item_error_code
    "DUPLICATE_CODE" -> R.string.new_item_error_duplicate_code
    "INVALID_UNIT" -> R.string.new_item_error_unit
    "INVALID_SELLING_PRICE" -> R.string.new_item_error_price
    "INVALID_IMAGE" -> R.string.new_item_error_photo
    CLIENT_PHOTO_MISSING -> R.string.new_item_error_photo_missing
    CLIENT_PHOTO_TOO_LARGE -> R.string.new_item_photo_too_large
    "IMAGE_UPLOAD_FAILED" -> R.string.new_item_error_photo_upload
    "IDEMPOTENCY_CONFLICT" -> R.string.new_item_error_already_saved
    "STORE_NOT_FOUND" -> R.string.new_item_error_store
    "SUPPLIER_NOT_FOUND" -> R.string.new_item_error_vendor
    "MISSING_STORE", "MISSING_SUPPLIER", "MISSING_PRODUCT_ID", "NO_TENANT_CONTEXT" -> R.string.new_item_error_device
    CLIENT_CONTEXT_CHANGED -> R.string.new_item_error_context_changed
    CLIENT_DRAFT_NOT_SAVED -> R.string.new_item_error_not_saved
    else -> null
}

fun newVendorItemErrorField(code: String?): NewVendorItemField = when (code) {
    "INVALID_NAME" -> NewVendorItemField.Name
    "INVALID_CODE", "DUPLICATE_CODE" -> NewVendorItemField.Code
    "INVALID_UNIT" -> NewVendorItemField.Unit
    "INVALID_SELLING_PRICE" -> NewVendorItemField.Price
    "INVALID_IMAGE", CLIENT_PHOTO_MISSING, CLIENT_PHOTO_TOO_LARGE, "IMAGE_UPLOAD_FAILED" -> NewVendorItemField.Photo
    else -> NewVendorItemField.None
}

/**
 * A server message is used only when it is non-blank and differs from the code itself.
 * "DUPLICATE_CODE" prefers the server message over the resource. Other known codes use their
 * resource. For an unknown code "X" with the message "X", the message is discarded and the generic
 * error is shown.
 */
fun newVendorItemErrorStatus(code: String?, serverMessage: String?): QuickReceiveStatus {
    val resource = newVendorItemErrorResource(code)
    val message = serverMessage?.takeIf { it.isNotBlank() && it != code }
    return when {
        code == "DUPLICATE_CODE" && message != null -> QuickReceiveStatus.error(message)
        resource != null -> QuickReceiveStatus.error(resource)
        message != null -> QuickReceiveStatus.error(message)
        else -> QuickReceiveStatus.error(R.string.new_item_error_generic)
    }
}

/**
 * Checks run in order: a match sheet with a chosen line takes scans before other sheets ignore
 * them, and price editing locks the new-item screen before the accepts-scan check can route to the
 * code field.
 */
fun QuickReceiveUiState.hardwareScanRoute(): HardwareScanRoute = when {
    sheet == QuickReceiveSheet.Match && matchLineId != null -> HardwareScanRoute.MatchLine
    sheet != QuickReceiveSheet.None -> HardwareScanRoute.Ignore
    confirmDiscard -> HardwareScanRoute.Ignore
    destination == QuickReceiveDestination.NewVendorItem && newVendorItem?.editingPrice == true -> HardwareScanRoute.NewVendorItemLocked
    destination == QuickReceiveDestination.NewVendorItem && newVendorItem?.acceptsScan == true -> HardwareScanRoute.NewVendorItemCode
    destination == QuickReceiveDestination.NewVendorItem -> HardwareScanRoute.NewVendorItemLocked
    destination == QuickReceiveDestination.Scan -> HardwareScanRoute.Cart
    destination == QuickReceiveDestination.Documents -> HardwareScanRoute.CaptureFirst
    else -> HardwareScanRoute.StartScanningFirst
}

/**
 * Android's JSONObject.put removes the key when the value is null, so null unit, photos and error
 * code are simply absent; a blank error text is sent as null and is likewise omitted.
 */
fun NewVendorItemDraft.toJson(): JSONObject = JSONObject()
    .put("productId", productId.toString())
    .put("supplierId", supplierId.toString())
    .put("supplierName", supplierName)
    .put("storeId", storeId.toString())
    .put("accountNo", accountNo)
    .put("name", name)
    .put("code", code)
    .put("unit", unit)
    .put("priceText", priceText)
    .put("photoPath", photoPath)
    .put("pendingPhotoPath", pendingPhotoPath)
    .put("stage", stage.name)
    .put("errorCode", errorCode)
    .put("errorText", error.text.ifBlank { null })

/**
 * Any missing or malformed id throws inside runCatching, and the whole draft is then restored as
 * null.
 */
fun newVendorItemDraftFromJson(source: JSONObject?): NewVendorItemDraft? {
    if (source == null) return null
    return runCatching {
        // The isNull checks matter because optString turns a JSON null into the text "null".
        val errorCode = source.optString("errorCode").takeIf { it.isNotBlank() && !source.isNull("errorCode") }
        val errorText = source.optString("errorText").takeIf { it.isNotBlank() && !source.isNull("errorText") }
        // An unreadable stage falls back to Editing. A saved Sending stage becomes Unknown, since
        // whether the request reached the server cannot be known after a restore. The unit falls
        // back to "each" when it is absent or invalid.
        val stage = runCatching { NewVendorItemStage.valueOf(source.optString("stage")) }.getOrDefault(NewVendorItemStage.Editing)
        NewVendorItemDraft(
            productId = UUID.fromString(source.getString("productId")),
            supplierId = UUID.fromString(source.getString("supplierId")),
            supplierName = source.optString("supplierName"),
            storeId = UUID.fromString(source.getString("storeId")),
            accountNo = source.optString("accountNo"),
            name = source.optString("name"),
            code = source.optString("code"),
            unit = source.optString("unit", "each").takeIf { NewVendorItemEntry.isUnitValid(it) } ?: "each",
            priceText = source.optString("priceText"),
            photoPath = source.optString("photoPath").takeIf { it.isNotBlank() && !source.isNull("photoPath") },
            pendingPhotoPath = source.optString("pendingPhotoPath").takeIf { it.isNotBlank() && !source.isNull("pendingPhotoPath") },
            stage = if (stage == NewVendorItemStage.Sending) NewVendorItemStage.Unknown else stage,
            errorCode = errorCode,
            error = when {
                // This tests the stage as read, before Sending was mapped to Unknown, so a draft
                // restored from Sending shows the unconfirmed message.
                stage == NewVendorItemStage.Sending -> QuickReceiveStatus.error(R.string.new_item_error_unconfirmed)
                errorCode != null -> newVendorItemErrorStatus(errorCode, errorText)
                errorText != null -> QuickReceiveStatus.error(errorText)
                else -> QuickReceiveStatus.None
            },
            errorField = newVendorItemErrorField(errorCode),
        )
    }.getOrNull()
}
