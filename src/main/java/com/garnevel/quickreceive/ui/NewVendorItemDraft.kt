package com.garnevel.quickreceive.ui

import java.math.BigDecimal
import java.util.UUID

/**
 * The in-progress state of adding one product in the [NewVendorItemSheet].
 *
 * This model holds raw **user input** verbatim.
 */
data class NewVendorItemDraft(
    val productId: UUID,
    val supplierId: UUID,
    val supplierName: String,
    val storeId: UUID,
    val accountNo: String,
    val name: String = "",
    val code: String = "",
    val unit: String = NewVendorItemEntry.UNIT_EACH,
    val priceText: String = "",
    val pricePad: CountKeypadBuffer? = null,
    val photoPath: String? = null,
    /**
     * A photo now owned by this draft but not yet confirmed with the API.
     */
    val pendingPhotoPath: String? = null,
    val stage: NewVendorItemStage = NewVendorItemStage.Editing,
    /**
     * Exact server error code, shown verbatim.
     */
    val errorCode: String? = null,
    /**
     * Local, pre-submission refusal (bad shape, too-large photo, …).
     */
    val error: QuickReceiveStatus = QuickReceiveStatus.None,
    /**
     * Which control the current [error]/[errorCode] refers to, so it can be
     * shown inline next to that field.
     */
    val errorField: NewVendorItemField = NewVendorItemField.None,
) {
    /** The entered price as a decimal, or `null` while it is only partial. */
    val price: BigDecimal?
        get() = priceText.toBigDecimalOrNull()

    /** Whether the inline keypad is capturing keystrokes. */
    val editingPrice: Boolean
        get() = pricePad != null

    /** Whether an API call is in flight. */
    val busy: Boolean
        get() = stage == NewVendorItemStage.Sending

    /** Whether Save may be tapped: editable stage with a complete entry. */
    val canSave: Boolean
        get() = stage.isEditable && NewVendorItemEntry.isComplete(this)

    /**
     * Whether the sheet should even consider a scanned code: only while the
     * stage is editable.
     */
    val acceptsScan: Boolean
        get() = stage.isEditable
}
