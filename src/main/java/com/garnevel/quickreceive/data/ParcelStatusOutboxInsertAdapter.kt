/*
 * Writes a ParcelStatusOutboxEntity into parcel_status_outbox with INSERT OR REPLACE, so a write
 * whose key matches a stored row replaces it rather than failing. bind fills the eight
 * placeholders in column order.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ParcelStatusOutboxInsertAdapter : EntityInsertAdapter<ParcelStatusOutboxEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `parcel_status_outbox` (`operationId`,`inboundShipmentId`,`payloadJson`,`state`,`attemptCount`,`nextAttemptAtMillis`,`error`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ParcelStatusOutboxEntity,
    ) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.inboundShipmentId)
        statement.bindText(3, entity.payloadJson)
        statement.bindText(4, entity.state)
        // attemptCount is widened with toLong since bindLong takes a Long; error below is the only
        // field that can be NULL.
        statement.bindLong(5, entity.attemptCount.toLong())
        statement.bindLong(6, entity.nextAttemptAtMillis)
        val _tmpError = entity.error
        if (_tmpError == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpError)
        }
        statement.bindLong(8, entity.createdAtMillis)
    }
}
