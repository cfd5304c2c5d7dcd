package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** A photo of the balance captured against a pass-through supplier account. */
data class PassThroughBalancePhoto(
    val photoId: UUID = EMPTY_UUID,
    val supplierId: UUID = EMPTY_UUID,
    val supplierName: String = "",
    val date: LocalDate,
    val takenAt: OffsetDateTime,
    /** The on-device file path of the photo. */
    val localPath: String? = null,
    val storeId: String = "",
    /** The balance read off the photo, if one was entered. */
    val declaredBalance: BigDecimal? = null,
    val note: String? = null,
    val capturedByEmployeeId: UUID? = null,
    val capturedByName: String? = null,
    /** The cash till the photo belongs to, if any. */
    val salesTillId: UUID? = null,
    val tillNo: String? = null,
    val isTillClosing: Boolean = false
) {
    /** True once a store id has been assigned. */
    val isUploaded: Boolean get() = storeId.isNotBlank()
}
