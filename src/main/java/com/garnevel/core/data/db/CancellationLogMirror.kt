package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Audit-log row recording a cancellation.
 */
@Entity(tableName = "cancellation_log")
data class CancellationLogMirror(
    @PrimaryKey val cancellationLogId: String,
    val action: String,
    val ticketId: String?,
    val ticketNo: String?,
    val lineItemId: String?,
    val productId: String?,
    val productName: String?,
    val quantity: String?,
    val unitPrice: String?,
    val amount: String?,
    val reason: String?,
    val cashierId: String,
    val cashierName: String?,
    val supervisorId: String?,
    val supervisorName: String?,
    val salesTillId: String,
    val deviceId: String?,
    val storeId: String?,
    val durationSeconds: Long?,
    val logTs: String,
    val drained: Long,
    val reasonCode: String?,
    val witnessId: String?,
    val witnessName: String?,
)
