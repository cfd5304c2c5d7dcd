/*
 * Writes a ConnectedReceiptDraftEntity into connected_receipt_drafts with INSERT OR REPLACE, so
 * saving a draft whose key already exists overwrites the stored row. bind fills the six
 * placeholders in column order, with the draft held as a payloadJson string.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedReceiptDraftInsertAdapter : EntityInsertAdapter<ConnectedReceiptDraftEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_receipt_drafts` (`deliveryKey`,`accountNo`,`connectionId`,`deliveryId`,`payloadJson`,`updatedAtMillis`) VALUES (?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedReceiptDraftEntity,
    ) {
        statement.bindText(1, entity.deliveryKey)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.connectionId)
        statement.bindText(4, entity.deliveryId)
        statement.bindText(5, entity.payloadJson)
        statement.bindLong(6, entity.updatedAtMillis)
    }
}
