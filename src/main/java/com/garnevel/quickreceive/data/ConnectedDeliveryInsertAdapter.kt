/*
 * Writes a ConnectedDeliveryEntity as one connected_deliveries row: createQuery gives the SQL and
 * bind fills its nine placeholders from the entity. INSERT OR REPLACE makes a write that clashes
 * with an existing key replace that row instead of failing.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedDeliveryInsertAdapter : EntityInsertAdapter<ConnectedDeliveryEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_deliveries` (`deliveryKey`,`accountNo`,`connectionId`,`deliveryId`,`deliveryRevision`,`deliveryRevisionId`,`status`,`displayName`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedDeliveryEntity,
    ) {
        // Indexes start at 1 and must follow the column order in createQuery; deliveryRevision
        // alone is bound as an integer.
        statement.bindText(1, entity.deliveryKey)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.connectionId)
        statement.bindText(4, entity.deliveryId)
        statement.bindLong(5, entity.deliveryRevision)
        statement.bindText(6, entity.deliveryRevisionId)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.displayName)
        statement.bindText(9, entity.updatedAt)
    }
}
