/*
 * Writes a QuickReceiveOutboxEntity into receive_outbox with INSERT OR REPLACE, so a write whose
 * key matches a stored row replaces it. bind fills goodsReceivingId, payloadJson and
 * createdAtMillis in that order.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class QuickReceiveOutboxInsertAdapter : EntityInsertAdapter<QuickReceiveOutboxEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `receive_outbox` (`goodsReceivingId`,`payloadJson`,`createdAtMillis`) VALUES (?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: QuickReceiveOutboxEntity,
    ) {
        statement.bindText(1, entity.goodsReceivingId)
        statement.bindText(2, entity.payloadJson)
        statement.bindLong(3, entity.createdAtMillis)
    }
}
