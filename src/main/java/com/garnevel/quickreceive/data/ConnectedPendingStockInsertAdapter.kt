/*
 * Writes a ConnectedPendingStockEntity as a new connected_pending_stock row; createQuery gives the
 * eight-column statement and bind fills it in column order. INSERT OR ABORT means a key clash
 * fails the insert instead of overwriting the existing row.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedPendingStockInsertAdapter : EntityInsertAdapter<ConnectedPendingStockEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `connected_pending_stock` (`causationKey`,`accountNo`,`operationId`,`deliveryLineId`,`productId`,`acceptedQuantity`,`stockMovementId`,`state`) VALUES (?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedPendingStockEntity,
    ) {
        statement.bindText(1, entity.causationKey)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.operationId)
        statement.bindText(4, entity.deliveryLineId)
        // productId and stockMovementId may be null and are then stored as SQL NULL, while
        // acceptedQuantity is always bound as text.
        val _tmpProductId = entity.productId
        if (_tmpProductId == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpProductId)
        }
        statement.bindText(6, entity.acceptedQuantity)
        val _tmpStockMovementId = entity.stockMovementId
        if (_tmpStockMovementId == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpStockMovementId)
        }
        statement.bindText(8, entity.state)
    }
}
