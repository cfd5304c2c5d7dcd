package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Audit-log row recording a cancellation.
 */
@Entity(tableName = "cancellation_log")
data class CancellationLogMirror(
    @PrimaryKey val CancellationLogId: String,
    val Action: String,
    val TicketId: String?,
    val TicketNo: String?,
    val LineItemId: String?,
    val ProductId: String?,
    val ProductName: String?,
    val Quantity: String?,
    val UnitPrice: String?,
    val Amount: String?,
    val Reason: String?,
    val CashierId: String,
    val CashierName: String?,
    val SupervisorId: String?,
    val SupervisorName: String?,
    val SalesTillId: String,
    val DeviceId: String?,
    val StoreId: String?,
    val DurationSeconds: Long?,
    val LogTs: String,
    val Drained: Long,
    val ReasonCode: String?,
    val WitnessId: String?,
    val WitnessName: String?,
)
