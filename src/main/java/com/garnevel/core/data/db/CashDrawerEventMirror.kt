package com.garnevel.core.data.db

/**
 * Cash drawer event row; all times are strings, and the accepted, opened and closed times may be
 * null.
 */
data class CashDrawerEventMirror(
    val CashDrawerEventId: String,
    val AccountNo: String,
    val StoreId: String,
    val DeviceId: String,
    val SalesTillId: String,
    val CashierId: String,
    val ApprovedById: String?,
    val Trigger: String,
    val OperationId: String,
    val ReasonCode: String?,
    val Note: String?,
    val RequestedAt: String,
    val HardwareTarget: String,
    val CommandAcceptedAt: String?,
    val OpenedAt: String?,
    val ClosedAt: String?,
    val ClosureConfirmation: String?,
    val Outcome: String,
    val Error: String?,
    val Revision: Long,
    val CommandOutcome: String?,
    val UploadedRevision: Long,
)
