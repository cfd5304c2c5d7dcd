package com.garnevel.core.data.db

/** Cash movement ledger row. */
data class CashMovementMirror(
    val cashMovementId: String,
    val salesTillId: String,
    val movementType: String,
    val amount: String,
    val note: String?,
    val movementTs: String,
    val movementDay: String,
    val performedById: String?,
    val performedByName: String?,
    val drained: Long,
    val category: String?,
    val title: String?,
    val referenceNo: String?,
    val attachmentsJson: String?,
    val hasPendingPhotos: Long,
)
