package com.garnevel.core.data.db

/** Cash movement ledger row. */
data class CashMovementMirror(
    val CashMovementId: String,
    val SalesTillId: String,
    val MovementType: String,
    val Amount: String,
    val Note: String?,
    val MovementTs: String,
    val MovementDay: String,
    val PerformedById: String?,
    val PerformedByName: String?,
    val Drained: Long,
    val Category: String?,
    val Title: String?,
    val ReferenceNo: String?,
    val AttachmentsJson: String?,
    val HasPendingPhotos: Long,
)
