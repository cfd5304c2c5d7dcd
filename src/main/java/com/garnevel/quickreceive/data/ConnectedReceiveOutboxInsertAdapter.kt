/*
 * Writes a ConnectedReceiveOutboxEntity as a new connected_receive_outbox row with INSERT OR
 * ABORT, so enqueuing an entry whose key already exists fails instead of replacing it. bind fills
 * the eleven placeholders in column order; columns and binding match the mapping replacement
 * outbox adapter, only the table differs.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedReceiveOutboxInsertAdapter : EntityInsertAdapter<ConnectedReceiveOutboxEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `connected_receive_outbox` (`operationId`,`accountNo`,`aggregateKey`,`payloadVersion`,`payloadHash`,`payloadJson`,`state`,`attemptCount`,`nextAttemptAtMillis`,`error`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedReceiveOutboxEntity,
    ) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.aggregateKey)
        statement.bindLong(4, entity.payloadVersion.toLong())
        statement.bindText(5, entity.payloadHash)
        statement.bindText(6, entity.payloadJson)
        statement.bindText(7, entity.state)
        statement.bindLong(8, entity.attemptCount.toLong())
        statement.bindLong(9, entity.nextAttemptAtMillis)
        // error may be null and is then stored as NULL; every other field is bound without a null
        // check.
        val _tmpError = entity.error
        if (_tmpError == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpError)
        }
        statement.bindLong(11, entity.createdAtMillis)
    }
}
