/*
 * Writes a QuickReceiveRejectedEntity into receive_rejected with INSERT OR REPLACE, so a rejection
 * whose key matches a stored row replaces it. bind fills the six placeholders in column order.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class QuickReceiveRejectedInsertAdapter : EntityInsertAdapter<QuickReceiveRejectedEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `receive_rejected` (`goodsReceivingId`,`payloadJson`,`supplierName`,`errorCode`,`error`,`rejectedAtMillis`) VALUES (?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: QuickReceiveRejectedEntity,
    ) {
        statement.bindText(1, entity.goodsReceivingId)
        statement.bindText(2, entity.payloadJson)
        statement.bindText(3, entity.supplierName)
        // errorCode is optional and stored as NULL when absent, while the error text itself is
        // always bound.
        val _tmpErrorCode = entity.errorCode
        if (_tmpErrorCode == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpErrorCode)
        }
        statement.bindText(5, entity.error)
        statement.bindLong(6, entity.rejectedAtMillis)
    }
}
