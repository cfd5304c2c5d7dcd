/*
 * Writes a ConnectedReceiptEntity as a new connected_receipts row using INSERT OR ABORT, so a
 * clash on an existing key fails the insert rather than overwriting it. bind fills the fifteen
 * placeholders in the order createQuery names the columns; seven of the fields are optional and
 * each is bound as SQL NULL when absent.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedReceiptInsertAdapter : EntityInsertAdapter<ConnectedReceiptEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `connected_receipts` (`operationId`,`accountNo`,`connectionId`,`deliveryId`,`payloadHash`,`payloadJson`,`state`,`receiptId`,`goodsReceivingId`,`goodsReceivingNo`,`error`,`confirmedAtMillis`,`syncedAtMillis`,`errorCode`,`collisionBarcode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedReceiptEntity,
    ) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.connectionId)
        statement.bindText(4, entity.deliveryId)
        statement.bindText(5, entity.payloadHash)
        statement.bindText(6, entity.payloadJson)
        statement.bindText(7, entity.state)
        // Each nullable field is copied to a local before the check, so a single read decides
        // between bindNull and bindText.
        val _tmpReceiptId = entity.receiptId
        if (_tmpReceiptId == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpReceiptId)
        }
        val _tmpGoodsReceivingId = entity.goodsReceivingId
        if (_tmpGoodsReceivingId == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpGoodsReceivingId)
        }
        val _tmpGoodsReceivingNo = entity.goodsReceivingNo
        if (_tmpGoodsReceivingNo == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpGoodsReceivingNo)
        }
        val _tmpError = entity.error
        if (_tmpError == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpError)
        }
        // confirmedAtMillis is always bound, while syncedAtMillis below may be NULL; it is the
        // only nullable field bound as an integer.
        statement.bindLong(12, entity.confirmedAtMillis)
        val _tmpSyncedAtMillis = entity.syncedAtMillis
        if (_tmpSyncedAtMillis == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpSyncedAtMillis)
        }
        val _tmpErrorCode = entity.errorCode
        if (_tmpErrorCode == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, _tmpErrorCode)
        }
        // errorCode above and collisionBarcode here follow the same NULL-or-text rule as the
        // earlier optional fields.
        val _tmpCollisionBarcode = entity.collisionBarcode
        if (_tmpCollisionBarcode == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpCollisionBarcode)
        }
    }
}
