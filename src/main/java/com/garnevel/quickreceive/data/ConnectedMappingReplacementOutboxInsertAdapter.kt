/*
 * Writes a ConnectedMappingReplacementOutboxEntity as a new connected_mapping_replacement_outbox
 * row through createQuery's eleven-placeholder statement and bind. It uses INSERT OR ABORT, so a
 * row whose key already exists makes the insert fail with a constraint error and leaves the stored
 * row untouched.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedMappingReplacementOutboxInsertAdapter : EntityInsertAdapter<ConnectedMappingReplacementOutboxEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `connected_mapping_replacement_outbox` (`operationId`,`accountNo`,`aggregateKey`,`payloadVersion`,`payloadHash`,`payloadJson`,`state`,`attemptCount`,`nextAttemptAtMillis`,`error`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedMappingReplacementOutboxEntity,
    ) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.aggregateKey)
        // payloadVersion and attemptCount are widened with toLong because bindLong takes a Long.
        statement.bindLong(4, entity.payloadVersion.toLong())
        statement.bindText(5, entity.payloadHash)
        statement.bindText(6, entity.payloadJson)
        statement.bindText(7, entity.state)
        statement.bindLong(8, entity.attemptCount.toLong())
        statement.bindLong(9, entity.nextAttemptAtMillis)
        // error is the only nullable field here; when absent it is stored as NULL.
        val _tmpError = entity.error
        if (_tmpError == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpError)
        }
        statement.bindLong(11, entity.createdAtMillis)
    }
}
